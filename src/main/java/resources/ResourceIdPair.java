/*
 * Holds two adjacent mutable static int resource IDs, 0x7F070000 and 0x7F070001.
 */
package resources;

public abstract class ResourceIdPair {

    public static int ID_7F070000 = 2131165184;
    public static int ID_7F070001 = 2131165185;
}
