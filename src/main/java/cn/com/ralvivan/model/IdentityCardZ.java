package cn.com.ralvivan.model;

/**
 * The result of one read as the readers hand it back: the card's texts with birth and period
 * formatted, and the decoded photo (avatar, pictureBase64).
 */
public class IdentityCardZ {
    public String address;
    public byte[] avatar;
    public String birth;
    public String cardNo;
    public String dn;
    public String ethnicity;
    public String name;
    public String period;
    public String SAMID;
    public String sex;
    public String authority;
    public String pictureBase64;
    public String enname;
    public String version;
    public String type;
    public byte[] originalBytes;
    public String originalString;
    public String checkcode;
    public String Uuid;
    public String TimeTag;
    public String SignStr;
    public byte[] picwlt;
}
