package cn.com.ralvivan.model;

/**
 * One ID card as DeviceProtocolHelper parses it from the card's text block: texts as read, dates
 * as yyyyMMdd. enname, version and type are only set for the foreigner's card.
 */
public class IdentityCard {
    public String name;
    public String sex;
    public String ehtnic;
    public String address;
    public String number;
    public String signedBy;
    public String startDate;
    public String endDate;
    public String birthday;
    public String enname;
    public String version;
    public String type;
    public String DN;
    public String SAMID;
    public byte[] originalBytes;
    public String originalString;
    public byte[] picwlt;
    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
}
