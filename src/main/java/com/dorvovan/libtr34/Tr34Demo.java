/*
 * Static demo commands that call Tr34Process directly; each test except the version query first
 * makes a request call, then a response call given empty arrays.
 */
package com.dorvovan.libtr34;

public class Tr34Demo {




    private static final String TAG = "";




    public static void tr34CmdTestGetVersion() {
        Tr34Process.tr34GetVerion();
    }

    public static void tr34CmdTestBind() {
        Tr34Process.tr34BindRequest();// 获取bindrequest
        Tr34Process.tr34BindResponse(new byte[0]);// 发送bindresponse
    }

    public static void tr34CmdTestUbind() {
        Tr34Process.tr34UbindRequest( 16 );// 获取ubinderequest
        Tr34Process.tr34UbindResponse(new byte[0]);// 发送ubinderesponse
    }

    public static void tr34CmdTestKeyToken2Pass() {
        //获取keytoken2passresquest
        Tr34Process.tr34KeyToken2PassRequest( 16 );
        // Runs after the request call above, passing empty int and byte arrays as the response
        // input.
        Tr34Process.tr34KeyToken2PassResponse(new int[0], new byte[0]);
    }


}
