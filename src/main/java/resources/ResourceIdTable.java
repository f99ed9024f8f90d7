/*
 * Collects mutable static int resource IDs, each named after the hexadecimal form of its own
 * decimal value. For example, ID_7F050053 holds 2131034195, which is 0x7F050053. The fields are
 * grouped rather than sorted, and the sequence skips some values, such as 0x7F05003D through
 * 0x7F050044.
 */
package resources;

/**
 * Being abstract with only static members, the class cannot be instantiated directly and is read
 * only through its fields.
 */
public abstract class ResourceIdTable {

    /**
     * The fields are not final, so they are not compile-time constants, and any code can reassign
     * them at runtime; readers see the last stored value.
     */
    public static int ID_7F050053 = 2131034195;
    public static int ID_7F050054 = 2131034196;
    public static int ID_7F050055 = 2131034197;
    public static int ID_7F050056 = 2131034198;
    public static int ID_7F050057 = 2131034199;
    public static int ID_7F05005B = 2131034203;
    public static int ID_7F05005C = 2131034204;
    public static int ID_7F05005D = 2131034205;
    public static int ID_7F05005E = 2131034206;
    public static int ID_7F05005F = 2131034207;
    public static int ID_7F050071 = 2131034225;
    public static int ID_7F050029 = 2131034153;
    public static int ID_7F05002A = 2131034154;
    public static int ID_7F05002B = 2131034155;
    public static int ID_7F05002C = 2131034156;
    public static int ID_7F05002D = 2131034157;
    public static int ID_7F05002E = 2131034158;
    public static int ID_7F05002F = 2131034159;
    public static int ID_7F050030 = 2131034160;
    public static int ID_7F050031 = 2131034161;
    public static int ID_7F050032 = 2131034162;
    public static int ID_7F050033 = 2131034163;
    public static int ID_7F050034 = 2131034164;
    public static int ID_7F050035 = 2131034165;
    public static int ID_7F050036 = 2131034166;
    public static int ID_7F050037 = 2131034167;
    public static int ID_7F050038 = 2131034168;
    public static int ID_7F050039 = 2131034169;
    public static int ID_7F05003A = 2131034170;
    public static int ID_7F05003B = 2131034171;
    public static int ID_7F05003C = 2131034172;
    public static int ID_7F050045 = 2131034181;
    public static int ID_7F050046 = 2131034182;
    public static int ID_7F05004B = 2131034187;
    public static int ID_7F05004C = 2131034188;
    public static int ID_7F050051 = 2131034193;
    public static int ID_7F050052 = 2131034194;
}
