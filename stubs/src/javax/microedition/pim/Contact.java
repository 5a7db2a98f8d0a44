// Stand-in for the PIM API of JSR-75, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NICKNAME = 107;
    int ORG = 109;
    int TEL = 115;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_PREFERRED = 128;
    int ATTR_SMS = 256;
}
