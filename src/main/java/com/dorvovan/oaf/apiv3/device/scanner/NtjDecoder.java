/*
 * Wraps the Decoder engine as an ImageDecoder. The constructor initialises it for the given size,
 * open() sets limits and enabled symbologies, decode() returns each image's decoded bytes as hex,
 * and close() disconnects.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.srt.decoder.DecodeResult;
import com.srt.decoder.Decoder;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * 纽特捷扫码引擎实现类
 */
class NtjDecoder implements ImageDecoder {

    private Decoder mDecoder;
    /**
     * One result object is refilled by every decode() call.
     */
    private DecodeResult mDecodeResult;
    private boolean isNtjHardwareDecoder;

    NtjDecoder(int x, int y) {
        mDecodeResult = new DecodeResult();
        mDecoder = new Decoder();
        int decoderType = mDecoder.InitDecoderEngine(x, y);
        LogUtils.info("初始化纽特捷返回{}", decoderType);
        // 1: 硬件解码, 2: 软件解码
        if (decoderType != 1 && decoderType != 2) {
            mDecoder.disconnectFromDecoder();
            throw new UnsupportedOperationException();
        }
        isNtjHardwareDecoder = decoderType == 1;
    }

    @Override
    public void open(Set<SymbolEnum> symbolEnum) {

        mDecoder.setDecodeSearchLimit(200);
        mDecoder.setDecodeAttemptLimit(400);
        // A given set disables every SymbolEnum value, then enables only those in it, so an empty
        // set leaves none enabled. IDs are enum ordinals, so reordering SymbolEnum changes the IDs
        // sent.
        if (symbolEnum != null) {
            EnumSet<SymbolEnum> symbolEnumSet = EnumSet.allOf(SymbolEnum.class);
            LogUtils.info("设置码制 {}", symbolEnum);
            // disable all before adding some symbols;
            for (SymbolEnum symbol : symbolEnumSet) {
                mDecoder.disableSymbology(symbol.ordinal());
            }
            for (SymbolEnum symbol : symbolEnum) {
                mDecoder.enableSymbology(symbol.ordinal());
            }
        } else {
            // With null, a fixed list is enabled without disabling anything first.
            mDecoder.enableSymbology(SymbolEnum.EAN8.ordinal());
            mDecoder.enableSymbology(SymbolEnum.UPCE0.ordinal());
            mDecoder.enableSymbology(SymbolEnum.UPCE1.ordinal());
            mDecoder.enableSymbology(SymbolEnum.UPCA.ordinal());
            mDecoder.enableSymbology(SymbolEnum.EAN13.ordinal());
            mDecoder.enableSymbology(SymbolEnum.COMPOSITE.ordinal());
            mDecoder.enableSymbology(SymbolEnum.RSS.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODABAR.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE39.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE93.ordinal());
            mDecoder.enableSymbology(SymbolEnum.CODE128.ordinal());
            mDecoder.enableSymbology(SymbolEnum.PDF417.ordinal());
            mDecoder.enableSymbology(SymbolEnum.QR.ordinal());
            mDecoder.enableSymbology(SymbolEnum.DATAMATRIX.ordinal());
        }
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        mDecoder.RunDecodeImage(data, mDecodeResult, width, height);
        // A length of 0 or less gives null; otherwise only the first length bytes are hex-encoded,
        // e.g. length 3 yields six characters.
        if (mDecodeResult.length > 0) {
            int length = mDecodeResult.length;

            byte[] originData = mDecodeResult.byteBarcodeData;

            byte[] realData = Arrays.copyOfRange(originData, 0, length);

            return ByteUtils.byteArray2HexString(realData);
        }
        return null;
    }

    @Override
    public void close() {
        mDecoder.disconnectFromDecoder();
    }
}
