/*
 * Builds printer command byte arrays, one static method per command, with no state shared between
 * calls. Most commands are a few fixed leading bytes followed by int arguments cast to single
 * bytes, so only the low eight bits of each argument reach the printer. A few methods put caller
 * data after a header through BytesUtil.byteMerger. Nothing here tracks printer state or checks
 * ranges, so callers choose the values and send the returned arrays in the order the job needs.
 */
package com.sunmi.externalprinterlibrary2.utils;

public class EscUtil {

    public static byte TAB = 0x09;

    /**
     * 获取打印机ID
     */
    public static byte[] customGetId(){
        String command = "";
        return command.getBytes();
    }

    /**
     * 查询打印机ID
     */
    public static byte[] customQueryId(byte[] data){
        byte[] command = {};
        return  BytesUtil.byteMerger(command, data);
    }

    /**
     * 获取状态
     */
    public static byte[] customQueryStatus(){
        String command = "";
        return command.getBytes();
    }

    /**
     * 设置打印浓度
     */
    public static byte[] customDensity(int value){
        String command = "";
        return command.getBytes();
    }

    /**
     * 设置打印速度
     */
    public static byte[] customSpeed(int value){
        String command = "";
        return command.getBytes();
    }

    /**
     * 切刀控制
     */
    public static byte[] customCutter(int value){
        String command = "";
        return command.getBytes();
    }

    /**字体*/
    public static byte[] customSetFont(int size, int format){
        // The six header bytes are fixed, and size and format then take one byte each, so an
        // argument of 258 is sent as 2.
        byte[] command = new byte[]{
                0x1D, 0x28, 0x45, 0x03, 0x00, 0x06
                , (byte)size, (byte)format
        };
        return command;
    }

    /**查询序列号*/
    public static byte[] customQuerySn(){
        String command = "";
        return command.getBytes();
    }

    /**查询产品型号*/
    public static byte[] customQueryModel(){
        String command = "";
        return command.getBytes();
    }

    // =========================================================
    //                      ESC指令方法
    // =========================================================
    /**初始化打印机*/
    public static byte[] init(){
        // Each call builds a new array literal, so a caller may change the returned bytes without
        // affecting later calls.
        byte[] command = new byte[]{(byte)0x1B, 0x40};
        return command;
    }

    /**设置打印区域*/
    public static byte[] printArea(int value){
        String command = "";
        return command.getBytes();
    }

    /**设置连续打印时文本区域的左边距*/
    public static byte[] setLeftSpace(int value){
        String command = "";
        return command.getBytes();
    }

    /**设置默认行间距*/
    public static byte[] setDefaultLineSpace(){
        byte[] command ={0x1B,0x32};
        return command;
    }

    /**设置行间距*/
    public static byte[] setLineSpace(int value){
        String command = "";
        return command.getBytes();
    }

    /**字体反显*/
    public static byte[] setInverse(int value){
        // The cast keeps only the low eight bits, so value 1 and value 257 both send 0x01.
        byte[] command = {0x1D, 0x42, (byte) value};
        return command;
    }

    /**下划线*/
    public static byte[] setUnderline(int value){
        // Like setInverse, the mode value is passed through unchecked and truncated to one byte.
        byte[] command = {0x1B, 0x2D, (byte) value};
        return command;
    }

    /**放大字体*/
    public static byte[] setZoom(int step_h,int step_w){
        String command = "";
        return command.getBytes();
    }

    /**倒置打印*/
    public static byte[] setUpside(int value){
        // The value is sent as one byte with no range check.
        byte[] command = {0x1B, 0x7B, (byte) value};
        return command;
    }

    /**加粗*/
    public static byte[] setBold(int value){
        // The value is sent as one byte with no range check.
        byte[] command = {0x1B, 0x47, (byte) value};
        return command;
    }

    /**走纸0~255个点*/
    public static byte[] skipDots(int size){
        // The 0~255 range comes from the single-byte cast: 255 sends 0xFF, 256 wraps to 0, and -1
        // also sends 0xFF.
        byte[] command = {0x1B, 0x4A, (byte) size};
        return command;
    }

    /**走纸0~255行*/
    public static byte[] skipLine(int lines){
        // The same one-byte wrap applies to the line count, so 300 lines sends 44.
        byte[] command = {0x1B, 0x64, (byte) lines};
        return command;
    }

    /**移动到绝对位置*/
    public static byte[] moveAbsolutePos(int dots){
        String command = "";
        return command.getBytes();
    }

    /**相对移动距离*/
    public static byte[] moveRelativePos(int dots){
        String command = "";
        return command.getBytes();
    }

    /**
     * 设置文本对齐方式
     * @param align 对齐方式
     * @return 指令数据
     */
    public static byte[] setAlign(int align){
        // The alignment code goes out unchecked as the third byte; the caller must pass a value
        // the printer accepts.
        byte[] command = {0x1B, 0x61, (byte) align};
        return command;
    }

    /**打印黑白图*/
    public static byte[] printBitmap(byte[] datas){
        byte[] command = {};
        return  BytesUtil.byteMerger(command,datas);
    }

    /**设置条码宽度*/
    public static byte[] getBarcodeWidth(int width){
        // The width takes one byte, so values above 255 wrap.
        byte[] command = {0x1D, 0x77, (byte) width};
        return command;
    }

    /**设置条码高度*/
    public static byte[] getBarcodeHeight(int height){
        // The height takes one byte, so 300 is sent as 44.
        byte[] command = {0x1D, 0x68, (byte) height};
        return command;
    }

    /**设置HRI字符打印方式*/
    public static byte[] getBarcodeHri(int type){
        // The HRI type takes one byte after the two fixed bytes.
        byte[] command = {0x1D, 0x48, (byte) type};
        return command;
    }

    /**条码打印*/
    public static byte[] printBarcode(int type, int num, byte[] datas){
        // The four-byte header ends with num as given; it is not derived from datas.length, so the
        // caller keeps the two consistent.
        byte[] command = {0x1D, 0x6B, (byte) type, (byte) num};
        return BytesUtil.byteMerger(command, datas);
    }

    /**
     * @param data
     *            需要打印的二维码内容
     * @return 指令数据
     */
    public static byte[] getQrcode(byte[] data) {
        // The length goes low byte first, then high byte, and counts the three fixed bytes that
        // follow it plus the data. For example, 300 data bytes give 303, which is sent as 47 and
        // then 1. Data longer than 65532 bytes does not fit, because the high part wraps in the
        // byte cast.
        byte[] command = {0x1D, 0x28, 0x6B
                , (byte) ((data.length+3)%256)
                ,(byte) ((data.length+3)/256)
                , 0x31, 0x50, 0x30};
        // A null data array throws a NullPointerException at data.length before this merge is
        // reached.
        return  BytesUtil.byteMerger(command, data);
    }

    /**设置二维码大小*/
    public static byte[] getQrcodeSize(int size) {
        String command = "";
        return command.getBytes();
    }

    /**设置二维码纠错等级*/
    public static byte[] getQrcodeError(int error) {
        String command = "";
        return command.getBytes();
    }

    /**打印二维码*/
    public static byte[] printQrcode() {
        String command = "";
        return command.getBytes();
    }

    /**
     * 切刀
     * @param type 切刀方式
     * @return 指令数据
     */
    public static byte[] cut(int type){
        // The cut type is the only variable byte after the two fixed bytes.
        byte[] command = {0x1D, 0x56, (byte) type};
        return command;
    }

    /**
     * 进纸n个点并切刀
     * @param type 切刀方式
     * @param n feed dots
     * @return 指令数据
     */
    public static byte[] cutMore(int type, int n){
        // Shares its first two bytes with cut and adds n as a fourth byte, truncated to eight bits
        // like type.
        byte[] command = {0x1D, 0x56, (byte) type, (byte) n};
        return command;
    }


    /**开钱箱*/
    public static byte[] openCash(){
        String command = "";
        return command.getBytes();
    }

    /**
     * 选择字符代码页
     * @param num 代码页
     * @return 指令数据
     */
    public static byte[] setCodePage(int num){
        // The code page number is sent as one byte with no check.
        byte[] command = {0x1B,0x74, (byte) num};
        return command;
    }

    /**
     * 进入页面模式
     * @return 指令数据
     */
    public static byte[] enterPageMode(){
        byte[] command = {0x1B,0x4C};
        return command;
    }

    /**
     * 退出页面模式
     * @return 指令数据
     */
    public static byte[] exitPageMode(){
        byte[] command = {0x1B,0x53};
        return command;
    }

    /**
     * 清除页面模式buffer
     * @return 指令数据
     */
    public static byte[] clearInPageMode(){
        // A single byte with no prefix, unlike most commands here.
        byte[] command = {0x18};
        return command;
    }

    /**
     * 页面模式下打印
     * @return 指令数据
     */
    public static byte[] printInPageMode(){
        // Prefixes the byte that printAndExitPageMode sends on its own, so the two are distinct
        // commands.
        byte[] command = {0x1B,0x0C};
        return command;
    }

    /**
     * Print all data and exit PageMode
     * @return 指令数据
     */
    public static byte[] printAndExitPageMode(){
        byte[] command = {0x0C};
        return command;
    }

    /**
     *Set the printable area and start position in page mode
     */
    public static byte[] setPrintAreaInPageMode(int x,int y,int width,int height){
        byte[] command = {};
        return command;
    }


    /**
     * 设置页面模式打印方向
     * @param value 打印方向
     * @return 指令数据
     */
    public static byte[] setPrintDirectionInPageMode(int value){
        // The direction value is sent as one byte with no range check.
        byte[] command = {0x1B,0x54, (byte) value};
        return command;
    }

    /**
     * Set the absolute print position in page mode
     * @param dots position in dots
     * @return 指令数据
     */
    public static byte[] setAbsolutePrintPositionInPageMode(int dots){
        byte[] command = {};
        return command;
    }

    /**
     * Set the relative print position in page mode
     * @param dots offset in dots
     * @return 指令数据
     */
    public static byte[] setRelativePrintPositionInPageMode(int dots){
        byte[] command = {};
        return command;
    }

}
