/*
 * Turns JSON text into objects with one shared Gson instance, either for a plain class or, through
 * a TypeToken, for a generic type such as a list of entities. Both overloads return null for empty
 * text, a null type or malformed JSON, so callers must check the result.
 */
package com.lenovo.expressbrother.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class ResultParserUtil {

    private static Gson gson = new Gson();

    public static <T> T parseJSON(String json, Class<T> entityType) {
        if (TextUtils.isEmpty(json) || entityType == null) return null;
        T result = null;
        try {
            result = gson.fromJson(json, entityType);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static <T> T parseJSON(String json, TypeToken<T> wrapperType) {
        if (TextUtils.isEmpty(json) || wrapperType == null) return null;
        T result = null;
        try {
            result = gson.fromJson(json, wrapperType.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }
}
