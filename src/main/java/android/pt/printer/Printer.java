/*
 * Drives a printer through a Cprinter handle, checking arguments and encoding data before each
 * device call. It covers text, blank lines, one-dimensional barcodes, QR, DataMatrix, PDF417 and
 * bitmaps. open() must succeed first because it sets the shared use flag; every other public
 * method except close and getVersion returns -1 while that flag is false. Argument errors return
 * -3, and negative device results are passed through unchanged. Picture methods grayscale and
 * scale an image, threshold it to one bit per pixel and send it in 24-row bands through printPic.
 */
package android.pt.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.pt.Cprinter;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Printer {

	/**
	 * Handle for all device calls; open() replaces it with a new instance and close() sets it back
	 * to null.
	 */
	Cprinter cprinter = null;
	/**
	 * True only between a successful open() and the next close(); each device-facing method checks
	 * it before touching cprinter.
	 */
	boolean use = false;
	
	public int open() {
		cprinter = new Cprinter();
		// Any negative result is returned as -1 and leaves use false, so later calls keep
		// returning -1; a non-negative result is returned unchanged.
		int r = cprinter.open();
		if (r < 0) {
			return -1;
		}
		else {
			use = true;
			return r;
		}
	}
	
	public int close() {
		// Returns 0 whether or not a device was open, so a second close() returns 0 without a
		// device call.
		if (!use) {
			return 0;
		}
		// The native side is closed before the reference is dropped, so the handle is released
		// while it is still reachable.
		cprinter.close();
		use = false;
		cprinter = null;
		return 0;
	}
	
	public int init() {
		if(!use)
		{
			return -1;
		}
		return cprinter.init();
	}
	
	// maps the printer's status byte to the returned state code
	public int queState()
	{
		if(!use)
		{
			return -1;
		}
		// A one-byte out-buffer receives the status byte. Status 1 maps to 3, 2 to 1 and 3 to 2;
		// any other byte returns the non-negative ret unchanged, so status 0 with ret 0 gives 0.
		byte [] state = new byte[1];
		int ret = cprinter.queState(state);
		if(ret<0)
		{
			return ret;
		}
		if(state[0]==0x01)
		{
			return 3;
		}
		else if(state[0]==0x02)
		{
			return 1;
		}
		else if(state[0]==0x03)
		{
			return 2;
		}
		else
		{
			return ret;
		}
	}
	
	public int setBold(boolean s)
	{
		if(!use)
		{
			return -1;
		}
		// The boolean is sent to the device as 1 or 0; setInverse and setUnderline follow the same
		// pattern.
		return s?cprinter.setBold(1):cprinter.setBold(0);
	}
	
	public int setPrintOrientation(int orientation)
	{
		if(!use)
		{
			return -1;
		}
		// Only 0 through 3 reach the device; for example 4 returns -3 without a call.
		if(orientation>3||orientation<0)
		{
			return -3;
		}
		return cprinter.setPrintOrientation(orientation);
	}
	
	
	public int setInverse(boolean s)
	{
		if(!use)
		{
			return -1;
		}
		return s?cprinter.setInverse(1):cprinter.setInverse(0);
	}
	
	public int setUnderline(boolean s)
	{
		if(!use)
		{
			return -1;
		}
		return s?cprinter.setWordLine(1):cprinter.setWordLine(0);
	}
	
	public int setLineSpacing(int s)
	{
		if(!use)
		{
			return -1;
		}
		// This and the other spacing, zoom, margin, alignment and bar setters pass the value
		// through without a range check.
		return cprinter.setLineSpace(s);
	}
	
	public int setCharacterSpacing(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setCharSpace(s);
	}
	
	public int setFontwidthZoomIn(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setWordWide(s);
	}
	
	public int setFontHeightZoomIn(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setWordHigh(s);
	}
	
	public int setLeftMargin(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setLeftMargin(s);
	}
	
	public int setRightMargin(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setRightMargin(s);
	}
	
	
	public int setAlignment(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setAlignType(s);
	}
	
	public int setOnebarWidthZoomIn(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setOnebarWide(s);
	}
	
	public int setOnebarHeight(int s)
	{
		if(!use)
		{
			return -1;
		}
		return cprinter.setOnebarHigh(s);
	}
	
	public int setFontType(String fontName)
	{
		if(!use)
		{
			return -1;
		}
		// Matching is exact and case-sensitive, so "arial" returns -3; a null name throws
		// NullPointerException from equals.
		if(fontName.equals("Arial"))
		{
			return cprinter.setFontStyle(1);
		}
		else if(fontName.equals("Songti"))
		{
			return cprinter.setFontStyle(0);
		}
		return -3;
	}
	
	public int setFontSize(int s)
	{
		if(!use)
		{
			return -1;
		}
		// Accepts 0 to 2; anything else returns -3 before the device is called.
		if(s<0||s>2)
		{
			return -3;
		}
		return cprinter.setFontSize(s);
	}
	public int setPrintConcentration(int s)
	{
		if(!use)
		{
			return -1;
		}
		// Accepts 0 to 4; anything else returns -3.
		if(s<0||s>4)
		{
			return -3;
		}
		return cprinter.setPrintConcentration(s);
	}
	
	public int printString(String words) {
		if (!use) {
			return -1;
		}
		// 13 is kept when no entry below matches the default locale; the en-US entry sets the same
		// value explicitly.
		int language = 13;
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
	
		// Both country and language must match one pair. For example, zh with country SG falls
		// through to 13, and the text is then sent as UTF-16 rather than GBK.
		if (country.equals("CN") && lang.equals("zh")) {
			language = 49;
		} else if (country.equals("TW") && lang.equals("zh")) {
			language = 50;
		} else if (country.equals("HK") && lang.equals("zh")) {
			language = 51;
		} else if (country.equals("JP") && lang.equals("ja")) {
			language = 52;
		} else if (country.equals("KR") && lang.equals("ko")) {
			language = 48;
		} else if (country.equals("DK") && lang.equals("da")) {
			language = 8;
		} else if (country.equals("NL") && lang.equals("nl")) {
			language = 23;
		} else if (country.equals("US") && lang.equals("en")) {
			language = 13;
		} else if (country.equals("GB") && lang.equals("en")) {
			language = 12;
		} else if (country.equals("FR") && lang.equals("fr")) {
			language = 17;
		} else if (country.equals("DE") && lang.equals("de")) {
			language = 9;
		} else if (country.equals("IT") && lang.equals("it")) {
			language = 19;
		} else if (country.equals("IL") && lang.equals("iw")) {
			language = 42;
		} else if (country.equals("NO") && lang.equals("nb")) {
			language = 24;
		} else if (country.equals("GR") && lang.equals("el")) {
			language = 35;
		} else if (country.equals("PL") && lang.equals("pl")) {
			language = 25;
		} else if (country.equals("PT") && lang.equals("pt")) {
			language = 27;
		} else if (country.equals("BR") && lang.equals("pt")) {
			language = 26;
		} else if (country.equals("RU") && lang.equals("ru")) {
			language = 38;
		} else if (country.equals("RS") && lang.equals("sr")) {
			language = 39;
		} else if (country.equals("ES") && lang.equals("es")) {
			language = 14;
		} else if (country.equals("US") && lang.equals("es")) {
			language = 15;
		} else if (country.equals("SE") && lang.equals("sv")) {
			language = 32;
		} else if (country.equals("FI") && lang.equals("fi")) {
			language = 31;
		} else if (country.equals("IN") && lang.equals("hi")) {
			language = 43;
		} else if (country.equals("SK") && lang.equals("sk")) {
			language = 29;
		} else if (country.equals("RO") && lang.equals("ro")) {
			language = 28;
		} else if (country.equals("HU") && lang.equals("hu")) {
			language = 22;
		} else if (country.equals("KH") && lang.equals("km")) {
			language = 47;
		} else if (country.equals("ID") && lang.equals("in")) {
			language = 4;
		} else if (country.equals("TH") && lang.equals("th")) {
			language = 45;
		} else if (country.equals("TR") && lang.equals("tr")) {
			language = 34;
		} else if (country.equals("IN") && lang.equals("bn")) {
			language = 44;
		} else if (country.equals("PK") && lang.equals("ur")) {
			language = 1;
		} else if (country.equals("PH") && lang.equals("fil")) {
			language = 16;
		} else if (country.equals("IR") && lang.equals("fa")) {
			language = 3;
		} else if (country.equals("CZ") && lang.equals("cs")) {
			language = 7;
		} else if (country.equals("BG") && lang.equals("bg")) {
			language = 36;
		} else if (country.equals("HR") && lang.equals("hr")) {
			language = 18;
		} else if (country.equals("EE") && lang.equals("et")) {
			language = 11;
		} else if (country.equals("KZ") && lang.equals("kk")) {
			language = 37;
		} else if (country.equals("LV") && lang.equals("lv")) {
			language = 20;
		} else if (country.equals("LT") && lang.equals("lt")) {
			language = 21;
		} else if (country.equals("MY") && lang.equals("ms")) {
			language = 5;
		} else if (country.equals("MM") && lang.equals("my")) {
			language = 46;
		} else if (country.equals("SI") && lang.equals("sl")) {
			language = 30;
		} else if (country.equals("VN") && lang.equals("vi")) {
			language = 33;
		} else if (country.equals("AM") && lang.equals("hy")) {
			language = 41;
		} else if (country.equals("UA") && lang.equals("uk")) {
			language = 40;
		} else if (country.equals("EG") && lang.equals("ar")) {
			language = 2;
		} else if (country.equals("AT") && lang.equals("de")) {
			language = 10;
		} else if (country.equals("ES") && lang.equals("ca")) {
			language = 6;
		}
		int ret = 0;
		// The language code is sent before the text; a negative result returns before any bytes go
		// to sentWord.
		ret = cprinter.setLangage(language);
		if (ret < 0) {
			return ret;
		}
		byte[] msg = null;
		try {
			// 48 (ko-KR) selects KSC5601 and 49 to 51 (the three zh entries) select GBK. All other
			// codes use UTF-16 big-endian without a byte-order mark, so "AB" becomes the four
			// bytes 00 41 00 42.
			if (language == 48) {
				msg = words.getBytes("KSC5601");

			} else if (language >= 49
					&& language <= 51) {
				msg = words.getBytes("GBK");
			} else {
				msg = words.getBytes("UnicodeBigUnmarked");
			}
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset returns -1, the same code as a printer that is not open.
			e.printStackTrace();
			return -1;
		}
		// The bytes are queued by sentWord and only then output by print, whose result becomes the
		// method result.
		ret = cprinter.sentWord(msg, msg.length);
		if (ret < 0) {
			return ret;
		}
		ret = cprinter.print();
		return ret;
	}
	
	public int printBlankLines(int lines)
	{
		if(!use)
		{
			return -1;
		}
		// The first argument is fixed at 1, and the line count is passed through without a range
		// check.
		return cprinter.printBlankSpOrLine(1, lines);
	}
	
	public int printUPCA(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			// Lengths count UTF-8 bytes. Any non-ASCII character encodes to bytes with the high
			// bit set, which are negative as Java bytes, so the digit test below rejects them as
			// well.
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Requires exactly 11 ASCII digits; "01234567891" passes, while "0123456789" or
		// "0123456789A" returns -3.
		if(data.length!=11)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			if(data[i]<'0'||data[i]>'9')
			{
				return -3;
			}
		}
		// The type code 65 and the raw digit bytes are passed to the device together with their
		// count.
		return cprinter.printOnebar(65, data, data.length);
		
	}
	public int printUPCE(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Requires exactly 8 digits; apart from this and type code 66, the method matches
		// printUPCA.
		if(data.length!=8)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			if(data[i]<'0'||data[i]>'9')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(66, data, data.length);
		
	}
	public int printEAN13(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Requires exactly 12 digits and uses type code 67.
		if(data.length!=12)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			if(data[i]<'0'||data[i]>'9')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(67, data, data.length);
		
	}
	public int printEAN8(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Requires exactly 7 digits and uses type code 68.
		if(data.length!=7)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			if(data[i]<'0'||data[i]>'9')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(68, data, data.length);
		
	}
	
	//0-9,A-Z
	public int printCODE39(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			// Lowercase is rejected, so "ABC123" passes and "abc" returns -3.
			if(data[i]<'0'||(data[i]>'9'&&data[i]<'A')||data[i]>'Z')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(69, data, data.length);
		
	}
	
	
	public int printITF(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Needs a non-zero, even count of digits; "1234" passes, while "123" or "" returns -3.
		if(data.length<1||(data.length%2)!=0)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			if(data[i]<'0'||data[i]>'9')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(70, data, data.length);
		
	}
	//0-9,A-Z,$+-./: ; first and last character A-Z
	public int printCODABAR(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		// Both end bytes must be A-Z before the body is scanned, so "A123B" passes, "1234" fails
		// here, and the single byte "A" satisfies both ends.
		if(!((data[0]>='A'&&data[0]<='Z')&&(data[data.length-1]>='A'&&data[data.length-1]<='Z')))
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			// The gaps rejected are '%' through '*', ',' and ';' through '@'; so "A1.5B" passes,
			// while "A1,5B" returns -3 at the comma.
			if((data[i]<'$')||(data[i]>'$'&&data[i]<'+')||(data[i]>'+'&&data[i]<'-')||(data[i]>':'&&data[i]<'A')||data[i]>'Z')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(71, data, data.length);
		
	}
	//A-Z,0-9,SPACE,$%+-./
	public int printCODE93(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			// The gaps rejected are '!' through '#', '&' through '*', ',' and ':' through '@';
			// "AB-12 $%" passes, while "AB#1" returns -3.
			if((data[i]<' ')||(data[i]>' '&&data[i]<'$')||(data[i]>'%'&&data[i]<'+')||(data[i]>'+'&&data[i]<'-')||(data[i]>'9'&&data[i]<'A')||data[i]>'Z')
			{
				return -3;
			}
		}
		return cprinter.printOnebar(72, data, data.length);
		
	}
	//0x00-0x7e
	public int printCODE128(String s) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		for(int i=0;i<data.length;i++)
		{
			// Only bytes above 0x7e are rejected, so '~' (0x7e) passes and DEL (0x7f) returns -3.
			if(data[i]>(byte)(0x7e))
			{
				return -3;
			}
		}
		return cprinter.printOnebar(73, data, data.length);
		
	}
	//size:1-7
	public int printQR(String s,int size) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			// 2D codes encode their text as GBK, unlike the UTF-8 of the linear barcodes, and the
			// empty check counts GBK bytes.
			data = s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		if(size<1||size>7)
		{
			return -3;
		}
		return cprinter.printQR(size, data, data.length);
	}
	//size:1-7
	public int printDataMatrix(String s,int size) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			// The same GBK encoding and 1-to-7 size check as printQR are applied.
			data = s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		if(size<1||size>7)
		{
			return -3;
		}
		return cprinter.printDataMatrix(size, data, data.length);
	}
	//errorLevel:3-7
	public int printPDF417(String s,int errorLevel) {
		if(!use)
		{
			return -1;
		}
		byte[] data = null;
		try {
			data = s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		if(data.length<1)
		{
			return -3;
		}
		if(errorLevel<3||errorLevel>7)
		{
			return -3;
		}
		// Only errorLevel comes from the caller; the other two numeric arguments are fixed at 5
		// and 7.
		return cprinter.printPDF417(5, errorLevel, 7, data, data.length);
	}
	/**
	 * Produces a grayscale image, not a thresholded one; the one-bit threshold is applied later by
	 * the picture methods. The result is scaled and centre-cropped to width x height by
	 * ThumbnailUtils.extractThumbnail.
	 */
	private Bitmap convertToBlackWhite(Bitmap bmp,int width,int height) {  
		int w = bmp.getWidth();  
		int h = bmp.getHeight();   
		int[] pixels = new int[w * h];   
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		// Every output pixel gets full alpha, whatever the source alpha was.
		int alpha = 0xFF << 24;   
		for(int i = 0; i < h; i++)  {  
			for(int j = 0; j < w; j++)  {   
				int grey = pixels[w * i + j];   
				int red = ((grey  & 0x00FF0000 ) >> 16);   
				int green = ((grey & 0x0000FF00) >> 8);   
				int blue = (grey & 0x000000FF);   
				// Weighted sum truncated to int; for example (200,100,50) gives 60 + 59 + 5.5 =
				// 124.5, which becomes 124, and this is written to all three channels.
				grey = (int)((float) red * 0.3 + (float)green * 0.59 + (float)blue * 0.11);   
				grey = alpha | (grey << 16) | (grey << 8) | grey;   
				pixels[w * i + j] = grey;  
			}  
		}  
		Bitmap newBmp = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);  
		newBmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return ThumbnailUtils.extractThumbnail(newBmp,width,height); 
    } 
	public int printPicture(Bitmap bmp,int width,int height)
	{
		if(!use)
		{
			return -1;
		}
		if(bmp==null)
		{
			return -3;
		}
		// A width of at most 383 keeps bytecount at (383+7)/8 = 48 or less. That fits packbuff's
		// 48 bytes and one 24-row band in dst, since 24*48 = 1152.
		if(width>=384)
		{
			return -3;
		}
		// Holds one band of 24 packed rows; rows are stored at stride bytecount, not 48.
		byte[] dst = new byte[1152];
		int[] mIntArray;
		Bitmap bitmap = convertToBlackWhite(bmp,width,height);
		mIntArray = new int[bitmap.getByteCount()];
		int bmpHeight = bitmap.getHeight();
		int bmpWidth = bitmap.getWidth();
		byte[] packbuff = new byte[48];
		int off = 0;
		int m = 0;
		int n = 0;
		int index = 0;
		int ret = -1;
		
		// Pixels are read row-major with stride bmpWidth, so pixel (row i, column j) is at
		// i*bmpWidth+j.
		bitmap.getPixels(mIntArray, 0, bmpWidth, 0,0, bmpWidth, bmpHeight);
		for(int i=0;i<bmpHeight;i++)
		{
			// Bits are only ever OR-ed in, so the row buffer must be zeroed before each row.
			for(int k=0;k<packbuff.length;k++)
			{
				packbuff[k]=0;
			}
			m = 0;
			n = 0;
			index=i*bmpWidth;
			for (int j = 0; j < bmpWidth; j++) {
				int grey = mIntArray[index];
				int red = ((grey  & 0x00FF0000 ) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);
				// The grayscale step makes all channels equal, so this marks a dot when grey is
				// below 100. Bits are MSB-first: j=10 goes to byte 1 with mask 0x20.
				if(red<100&&green<100&&blue<100)
				{
					m= j % 8;
					n = j/8;
					packbuff[n]|=(0x01<<(7-m));
				}
				index++;
			}
			// For example, width 100 gives 13 bytes per row and a band of 13*24 = 312 bytes.
			int bytecount=(bmpWidth+7)/8;
			System.arraycopy(packbuff, 0, dst, off*bytecount, bytecount);
			off++;
			// pad the last band with blank rows up to 24
			if(bmpHeight-1-i==0&&(i+1)%24!=0)
			{
				// Height 30: the first band is sent at i=23, and rows 24 to 29 fill off 0 to 5. At
				// i=29, blanklines=6 and fill=18, so rows 6 to 23 are zeroed and i becomes 47.
				int blanklines = (i+1)%24;
				int fill = 24-blanklines;
				
				for(int k=0;k<packbuff.length;k++)
				{
					packbuff[k]=0;
				}
				
				for(int h=0;h<fill;h++)
				{
					System.arraycopy(packbuff, 0, dst, (off+h)*bytecount, bytecount);
				}
				
				// Advancing i makes (i+1)%24 zero, so the padded band is sent next and the outer
				// loop then ends.
				i+=fill;
			}
			if( (i+1)%24 == 0)
			{
				// Each call sends exactly 24 rows; a negative result returns at once and later
				// bands are not sent.
				ret = cprinter.printPic(bmpWidth, dst, bytecount*24);
				if(ret<0)
				{
					return ret;
				}
				// The next band starts writing at row 0 of dst.
				off=0;
			}	
		}
		// Gives the last printPic result, or -1 if the bitmap had no rows and nothing was sent.
		return ret;
		
	}
	
	public int printPictureByRelativePath(String path,int width,int height)
	{
		if(!use)
		{
			return -1;
		}
		// Class.getResourceAsStream resolves a path starting with '/' from the classpath root, and
		// any other path relative to this class's package; if no bitmap decodes, the method
		// returns -3.
		Bitmap iBitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream(path));
		if(iBitmap==null)
		{
			return -3;
		}
		if(width>=384)
		{
			return -3;
		}
		byte[] dst = new byte[1152];
		int[] mIntArray;
		// From here on, the steps match printPicture: grayscale and scale, threshold each row to
		// bits, pad the last band and send 24-row bands.
		Bitmap bitmap = convertToBlackWhite(iBitmap,width,height);
		mIntArray = new int[bitmap.getByteCount()];
		int bmpHeight = bitmap.getHeight();
		int bmpWidth = bitmap.getWidth();
		byte[] packbuff = new byte[48];
		int off = 0;
		int m = 0;
		int n = 0;
		int index = 0;
		int ret = -1;
		bitmap.getPixels(mIntArray, 0, bmpWidth, 0,0, bmpWidth, bmpHeight);
		for(int i=0;i<bmpHeight;i++)
		{
			for(int k=0;k<packbuff.length;k++)
			{
				packbuff[k]=0;
			}
			m = 0;
			n = 0;
			index=i*bmpWidth;
			for (int j = 0; j < bmpWidth; j++) {
				int grey = mIntArray[index];
				int red = ((grey  & 0x00FF0000 ) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);
				// Same test as in printPicture: a dot when all channels are below 100.
				if(red<100&&green<100&&blue<100)
				{
					m= j % 8;
					n = j/8;
					packbuff[n]|=(0x01<<(7-m));
				}
				index++;
			}
			int bytecount=(bmpWidth+7)/8;
			System.arraycopy(packbuff, 0, dst, off*bytecount, bytecount);
			off++;
			// pad the last band with blank rows up to 24
			if(bmpHeight-1-i==0&&(i+1)%24!=0)
			{
				int blanklines = (i+1)%24;
				int fill = 24-blanklines;
				
				for(int k=0;k<packbuff.length;k++)
				{
					packbuff[k]=0;
				}
				
				for(int h=0;h<fill;h++)
				{
					System.arraycopy(packbuff, 0, dst, (off+h)*bytecount, bytecount);
				}
				
				// Same padding jump as in printPicture, so the final partial band is sent as 24
				// rows.
				i+=fill;
			}
			if( (i+1)%24 == 0)
			{
				ret = cprinter.printPic(bmpWidth, dst, bytecount*24);
				if(ret<0)
				{
					return ret;
				}
				off=0;
			}	
		}
		return ret;
		
	}
	
	public int printPictureByAbsolutePath(String path,int width,int height)
	{
		if(!use)
		{
			return -1;
		}
		// Reads a file-system path; decodeFile yields null when the file cannot be decoded, and
		// that is returned as -3.
		Bitmap iBitmap = BitmapFactory.decodeFile(path);
		if(iBitmap==null)
		{
			return -3;
		}
		if(width>=384)
		{
			return -3;
		}
		byte[] dst = new byte[1152];
		int[] mIntArray;
		Bitmap bitmap = convertToBlackWhite(iBitmap,width,height);
		mIntArray = new int[bitmap.getByteCount()];
		int bmpHeight = bitmap.getHeight();
		int bmpWidth = bitmap.getWidth();
		byte[] packbuff = new byte[48];
		int off = 0;
		int m = 0;
		int n = 0;
		int index = 0;
		int ret = -1;
		bitmap.getPixels(mIntArray, 0, bmpWidth, 0,0, bmpWidth, bmpHeight);
		for(int i=0;i<bmpHeight;i++)
		{
			for(int k=0;k<packbuff.length;k++)
			{
				packbuff[k]=0;
			}
			m = 0;
			n = 0;
			index=i*bmpWidth;
			for (int j = 0; j < bmpWidth; j++) {
				int grey = mIntArray[index];
				int red = ((grey  & 0x00FF0000 ) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);
				// Same threshold and MSB-first bit packing as in printPicture.
				if(red<100&&green<100&&blue<100)
				{
					m= j % 8;
					n = j/8;
					packbuff[n]|=(0x01<<(7-m));
				}
				index++;
			}
			int bytecount=(bmpWidth+7)/8;
			System.arraycopy(packbuff, 0, dst, off*bytecount, bytecount);
			off++;
			// pad the last band with blank rows up to 24
			if(bmpHeight-1-i==0&&(i+1)%24!=0)
			{
				int blanklines = (i+1)%24;
				int fill = 24-blanklines;
				
				for(int k=0;k<packbuff.length;k++)
				{
					packbuff[k]=0;
				}
				
				for(int h=0;h<fill;h++)
				{
					System.arraycopy(packbuff, 0, dst, (off+h)*bytecount, bytecount);
				}
				
				i+=fill;
			}
			if( (i+1)%24 == 0)
			{
				// Sends one 24-row band; a negative result stops the remaining bands.
				ret = cprinter.printPic(bmpWidth, dst, bytecount*24);
				if(ret<0)
				{
					return ret;
				}
				off=0;
			}	
		}
		return ret;
		
	}
	
	private int printSelfInfo() {
		int ret = 0;
		ret = printString("hello world");
		if(ret!=0)
		{
			return ret;
		}
		ret = printString("printUPCA");
		if(ret!=0)
		{
			return ret;
		}
		printUPCA("01234567891");
		ret = printString("printQR");
		if(ret!=0)
		{
			return ret;
		}
		ret = printQR("hello world",4);
		if(ret!=0)
		{
			return ret;
		}
		ret = printString("printDataMatrix");
		if(ret!=0)
		{
			return ret;
		}
		ret = printDataMatrix("hello world",4);
		if(ret!=0)
		{
			return ret;
		}
		
		ret = printString("printpicture");
		if(ret!=0)
		{
			return ret;
		}
		
		ret = printPictureByRelativePath("/res/drawable-hdpi/ic_launcher.png",100,100);
		return ret;
		
	}
	
	/**
	 * Static, so it can be called without open(); it returns a fixed string.
	 */
	public static String getVersion() {
		return "V1.4";
	}
	
}
