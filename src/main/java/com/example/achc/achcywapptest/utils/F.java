/*
 * Every member is a public static field, so values last for the life of the process and any screen
 * can read or overwrite them without synchronization. The line comments group the fields by topic.
 */
package com.example.achc.achcywapptest.utils;

/**
 * The state that the screens hand to each other. Text fields start empty, since the screens call
 * trim() and equals() on them.
 */
public class F {
    //账号
    public static String phone = "";
    public static String token = "";
    public static String usernname = "";
    public static String email = "";
    public static String sn = "";
    public static String Checkmessage = "";
    public static String colour = "";
    //首页数据
    public static String pushKkd = "";
    public static String pushZrfh = "";
    public static String pushYkwt = "";
    public static String pushByfh = "";
    //菜单
    public static int category;
    public static int clickpage;
    public static int isQueryForm;
    public static int isqueryinfo;
    //车辆
    public static String carname = "";
    public static String carno = "";
    /**
     * Starts at -1 rather than 0, so code comparing against -1 can tell an unset id from id 0.
     */
    public static int carid = -1;
    public static int bdcar;
    public static int inpageid;
    //提货人
    public static int bdpeople;
    public static String peoplename = "";
    public static String peopleno = "";
    public static int peopleid = -1;
    //预达地点
    public static int bdexpectedplace;
    public static String expectedplace = "";
    public static int expectedplaceid = -1;
    public static String yddd = "";
    //客户
    public static String khdh = "";
    public static String khname = "";
    public static String comjc = "";
    public static String curkhname = "";
    public static String kkdye = "";
    public static String ykwtye = "";
    public static String pernrname = "";
    public static String custname = "";
    public static int custid;
    //委托单
    public static String vbeln = "";
    public static String ddNum = "";
    public static String ddNo = "";
    public static String fwtZl = "";
    public static String frmNo = "";
    public static String state = "";
    public static String flag = "";
    public static String thrname = "";
    public static String thrtel = "";
    /**
     * Starts at 0 like the other uninitialized ints, unlike the -1 ids above.
     */
    public static int historyId;
    //发货量
    public static String tag = "";
    public static String querykhdh = "";
    public static String yesfh = "";
    public static String carnumber = "";
}
