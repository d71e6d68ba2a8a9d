/*
 * Part of the back-end stand-in (see BackendServer): KdxgAppController, the ID-photo and real-name checks, answered
 * alike under /xjwt_webapp/ and /webapp/ (port 8081, not signed). The numbers to register and their owners come from
 * "numbers" in the data file, the contracts from "agreements"; the photos sent are kept per order, by role.
 * OCR and face comparison can't be had here; these plain rules, computed from the input, stand in for them:
 * - OCR (checkIdCardInfoOCR) reads the registered owner of the number: "00" with his name and ID number, or "12"
 *   (name to be corrected by hand) when the order has no owner name.
 * - Face comparison (checkHeadImg*, checkHeadImgOcr) looks at the order's hand-held photo (the last one sent; before
 *   any, the ID front): not empty passes ("00"); empty fails with "10" (retake) on the order's first failure and
 *   "11" (offer manual review) from the second on.
 * - Manual review (turnHandSh) answers "11" and marks the order; reading privilege is the courier's readPrivilege
 *   ("0" = allowed). An order or number not in the data answers "01".
 */
package backend;

import java.util.List;
import java.util.Map;

final class Kdxg {
    private interface OrderEndpoint {
        Object answer(State.PhoneNumber number, BackendServer.Call call);
    }

    static void register(BackendServer server) {
        for (String prefix : new String[]{"/xjwt_webapp", "/webapp"}) {
            String base = prefix + "/KdxgAppController/";
            server.on(base + "getNumberInfo.do", order(server, (number, call) -> {
                Map<String, Object> answer = BackendServer.answer("00", "成功");
                answer.put("name", number.name);
                answer.put("idCardNum", number.idCardNum);
                answer.put("phoneNumber", number.phonenumber);
                return answer;
            }));
            server.on(base + "checkIdCardInfoOCR.do", order(server, (number, call) -> {
                store(number, call, "front", "back", "hold");
                Map<String, Object> answer = number.name.isEmpty() ? BackendServer.answer("12", "请核对并填写客户姓名")
                        : BackendServer.answer("00", "识别成功");
                answer.put("kdxgorderid", number.kdxgorderid);
                answer.put("manname", number.name);
                answer.put("idcard", number.idCardNum);
                return answer;
            }));
            server.on(base + "updateCustName.do", order(server, (number, call) -> {
                number.name = call.get("name");
                return BackendServer.answer("00", "成功");
            }));
            server.on(base + "getReadPrivilege.do", call -> {
                State.Courier courier = server.state.courier(call.get("accountid"));
                boolean allowed = courier != null && "0".equals(courier.readPrivilege);
                Map<String, Object> answer = BackendServer.answer(allowed ? "00" : "01", allowed ? "有读取权限" : "没有读取身份证的权限");
                answer.put("result", allowed ? "0" : "1");
                return answer;
            });
            server.on(base + "getAgreementInfo.do", call -> {
                Map<String, Object> answer = BackendServer.answer("00", "成功");
                answer.put("list", server.state.courier(call.get("kdxgid")) == null ? new Object[0] : server.state.agreements);
                return answer;
            });
            server.on(base + "checkHeadImgOcr.do", order(server, (number, call) -> face(store(number, call, "signature"))));
            server.on(base + "checkHeadImg.do", order(server, (number, call) -> {
                number.agreementid = call.get("agreementid");
                return face(store(number, call, "front", "back", "hold", "signature"));
            }));
            server.on(base + "checkHeadImgNew.do", order(server, (number, call) -> face(store(number, call, "front", "back", "signature"))));
            for (String again : new String[]{"checkHeadImgAgainOcr.do", "checkHeadImgAgain.do", "checkHeadImgAgainNew.do"}) {
                server.on(base + again, order(server, (number, call) -> face(store(number, call, "hold"))));
            }
            server.on(base + "turnHandSh.do", order(server, (number, call) -> {
                number.manualReview = true;
                return BackendServer.answer("11", "已提交人工审核");
            }));
            server.on(base + "resetNumberInfo.do", order(server, (number, call) -> {
                number.photos.clear();
                number.agreementid = null;
                number.faceFailures = 0;
                number.manualReview = false;
                return BackendServer.answer("00", "号码信息已重置");
            }));
        }
    }

    /** The number of the call's order (kdxgorderid, else phonenumber), or "01" when there is none. */
    private static BackendServer.Endpoint order(BackendServer server, OrderEndpoint endpoint) {
        return call -> {
            for (State.PhoneNumber number : server.state.numbers) {
                if (number.kdxgorderid.equals(call.get("kdxgorderid")) || number.phonenumber.equals(call.get("phonenumber"))) {
                    return endpoint.answer(number, call);
                }
            }
            return BackendServer.answer("01", "订单不存在");
        };
    }

    /** Keeps the uploaded files (myfiles, in order) under the given roles. */
    private static State.PhoneNumber store(State.PhoneNumber number, BackendServer.Call call, String... roles) {
        List<byte[]> files = call.files.get("myfiles");
        for (int i = 0; files != null && i < roles.length && i < files.size(); i++) {
            number.photos.put(roles[i], files.get(i));
        }
        return number;
    }

    /** The face-comparison rule (see the top of the file). */
    private static Map<String, Object> face(State.PhoneNumber number) {
        byte[] photo = number.photos.containsKey("hold") ? number.photos.get("hold") : number.photos.get("front");
        if (photo != null && photo.length > 0) {
            return BackendServer.answer("00", "人像比对通过");
        }
        return ++number.faceFailures == 1 ? BackendServer.answer("10", "人像比对失败，请重新拍摄手持证件照片")
                : BackendServer.answer("11", "人像比对失败，可重新拍摄或转人工审核");
    }
}
