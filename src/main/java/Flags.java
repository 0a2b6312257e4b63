/**
 * Named compile-time constants: byte codes, two shorts, and int flags. Each FLAG_ value is a
 * distinct power of two, so any set of them ORed together gives a different sum and can be tested
 * with AND. Byte codes often share values (CODE_1 and CODE_29 are both 13), so a value does not
 * identify one name. CODE_60, CODE_63 and CODE_74 equal the 94, 125 and 88 that Enemy uses as
 * literal tile values. Java inlines such constants into the classes that use them, so changing one
 * requires recompiling those users.
 */
public class Flags{

    public static final byte CODE_1 = 13; 
    public static final byte CODE_2 = 14; 
    public static final byte CODE_3 = 6; 
    public static final byte CODE_4 = 7; 
    public static final byte CODE_5 = -1; 
    public static final byte CODE_6 = 1; 
    public static final byte CODE_7 = 9; 
    public static final byte CODE_8 = 2; 
    public static final byte CODE_9 = 0; 
    public static final byte CODE_10 = 1;
    public static final byte CODE_11 = 12;
    public static final byte CODE_12 = 7;
    public static final byte CODE_13 = 16;
    public static final byte CODE_14 = 4;
    public static final byte CODE_15 = 2;
    public static final byte CODE_16 = 8;
    public static final byte CODE_17 = 6;
    public static final byte CODE_18 = 9;
    public static final byte CODE_19 = 8;
    public static final byte CODE_20 = 4;
    public static final byte CODE_21 = 11;
    public static final byte CODE_22 = 12;
    public static final byte CODE_23 = 7;
    public static final byte CODE_24 = 16;
    public static final byte CODE_25 = 1;
    public static final byte CODE_26 = 14;
    public static final byte CODE_27 = 15;
    public static final byte CODE_28 = 2;
    public static final byte CODE_29 = 13;
    public static final byte CODE_30 = 0;
    public static final byte CODE_31 = 10;
    public static final byte CODE_32 = 3;
    public static final byte CODE_33 = 5;
    public static final byte CODE_34 = 9;
    public static final byte CODE_35 = 16;

    public static final int FLAG_2 = 2;

    public static final int FLAG_4 = 4;

    public static final int FLAG_8 = 8;

    public static final int FLAG_16 = 16;

    public static final int FLAG_32 = 32;

    public static final int FLAG_64 = 64;

    public static final int FLAG_128 = 128;

    public static final int FLAG_256 = 256;

    public static final int FLAG_512 = 512;

    public static final int FLAG_1024 = 1024;

    public static final int FLAG_32768 = 32768;

    public static final int FLAG_8192 = 8192;

    public static final int FLAG_33554432 = 33554432;

    public static final int FLAG_65536 = 65536;

    public static final int FLAG_2048 = 2048;

    public static final int FLAG_4096 = 4096;

    public static final int FLAG_16777216 = 16777216;

    public static final int FLAG_16384 = 16384;

    public static final byte CODE_36 = 0;

    public static final byte CODE_37 = 1;

    public static final byte CODE_38 = 8;

    public static final byte CODE_39 = 3;

    public static final byte CODE_40 = 4;

    public static final byte CODE_41 = 39;

    public static final byte CODE_42 = 2;

    public static final byte CODE_43 = 5;

    public static final byte CODE_44 = 0;

    public static final byte CODE_45 = 1;

    public static final byte CODE_46 = 2;

    public static final byte CODE_47 = 4;

    public static final byte CODE_48 = 8;

    public static final byte CODE_49 = 3;

    public static final byte CODE_50 = 1;

    public static final byte CODE_51 = 5;

    public static final byte CODE_52 = 4;

    public static final byte CODE_53 = 1;

    public static final byte CODE_54 = 0;

    public static final byte CODE_55 = 3;

    public static final short SHORT_80 = (short)205;

    public static final short SHORT_81 = (short)176;

    public static final byte CODE_56 = 2;

    public static final byte CODE_57 = 5;

    public static final byte CODE_58 = 11;

    public static final byte CODE_59 = 15;

    public static final byte CODE_60 = 94;

    public static final byte CODE_61 = 95;

    public static final byte CODE_62 = 96;

    public static final byte CODE_63 = 125;

    public static final byte CODE_64 = 89;

    public static final byte CODE_65 = 87;

    public static final byte CODE_66 = 86;

    public static final byte CODE_67 = 6;

    public static final byte CODE_68 = 90;

    public static final byte CODE_69 = 91;

    public static final byte CODE_70 = 99;

    public static final byte CODE_71 = 92;

    public static final byte CODE_72 = 93;

    public static final byte CODE_73 = 80;

    public static final byte CODE_74 = 88;

    public static final byte CODE_75 = 97;

    public static final byte CODE_76 = 82;

    public static final byte CODE_77 = 103;

    public static final byte CODE_78 = 112;

    public static final byte CODE_79 = 113;

}
