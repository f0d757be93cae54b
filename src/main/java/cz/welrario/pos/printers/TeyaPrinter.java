/*
 * Turns receipt text and images into raster pages and prints them on an all-in-one terminal
 * through its receipt printing API. beforePrint resets the builder state. The text, font,
 * alignment, feed and bitmap calls then fill the ops list with text rows wrapped to the 384 px
 * paper width and with scaled bitmaps. afterPrint closes any open line, packs the ops into chunks
 * of at most 2200 px height and queues them on one shared daemon thread. That thread renders each
 * chunk to a bitmap, sends it, waits up to 60 s for a Printed or Failed status, and stops at the
 * first problem. Problems reach the listener as localized messages posted to the main thread.
 */
package cz.welrario.pos.printers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.belrono.unifiedepossdk.PrintStateDetails;
import com.belrono.unifiedepossdk.PrintingStatusSubscription;
import com.belrono.unifiedepossdk.aio.AioReceiptPrintingApi;
import com.belrono.unifiedepossdk.models.AndroidImageFactoryKt;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.payment.teya.TeyaAio;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * TeyaPrinter
 *
 * Tiskarna Teya AIO: text a bitmapy se skladaji do rastru, ktery se po davkach posila
 * pres Teya SDK ({@link AioReceiptPrintingApi}). Surova ESC/POS data, rez papiru
 * a pokladni zasuvka se ignoruji.
 *
 * Selhani tisku se mapuje z {@link PrintStateDetails.PrintFailure} na lokalizovane zpravy;
 * co se namapovat nepodari, hlasi se jako obecne selhani tisku.
 */
public class TeyaPrinter extends PrinterConnection {

    /** Sirka papiru v pixelech. */
    public static final int PAPER_WIDTH_PX = 384;

    /** Maximalni vyska (px) jedne davky. */
    private static final int MAX_CHUNK_HEIGHT_PX = 2200;

    /** Jak dlouho cekame na odpoved tiskarny na jednu davku. */
    private static final long CHUNK_TIMEOUT_MS = 60000L;

    /** Jedno vlakno, aby se dve davky nepraly o tiskarnu. */
    private static final ExecutorService PRINT_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                // A daemon thread does not keep the process alive; with one worker shared by all
                // instances, queued jobs print in submission order.
                Thread thread = new Thread(runnable, "TeyaPrinterQueue");
                thread.setDaemon(true);
                return thread;
            });

    /** Vychozi pocet znaku na radku, pokud ho tiskarna nema nastaveny. */
    private static final int DEFAULT_CHARS_ON_LINE = 32;

    /**
     * Both multipliers scale baseTextSize, so a base of 20 gives 24 for large and 48 for extra
     * large.
     */
    private static final float LARGE_MULTIPLIER = 1.2f;
    private static final float EXTRA_LARGE_MULTIPLIER = 2.4f;

    /** Tolerance sirky (px) pri zalamovani radky. */
    private static final float WRAP_TOLERANCE_PX = 1.0f;

    /**
     * These codes are stored in Op.align and resolved by horizontalOffset, where any other value
     * falls back to left.
     */
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    /**
     * Both faces are created on the first initTypography call and kept for the instance's
     * lifetime; the bold face is derived from the regular asset font.
     */
    private Typeface monospace;
    private Typeface monospaceBold;

    /** Prvky aktualne sestavovane stranky. */
    private final List<Op> ops = new ArrayList<>();

    /** Text prave skladane radky (fragmenty se pripisuji, dokud radku neuzavre "\n"). */
    private final StringBuilder pendingLine = new StringBuilder();
    /**
     * The style captured when the pending line opened; later fragments widen it until
     * flushPendingLine turns the line into ops.
     */
    private boolean pendingLineOpen = false;
    private float pendingTextSize;
    private boolean pendingBold;
    private boolean pendingReverse;
    private int pendingAlign;

    /**
     * Zero means not yet computed; initTypography derives it once from characters per line, and
     * beforePrint does not recompute it.
     */
    private float baseTextSize = 0;
    /**
     * The style applied to newly appended text, changed only by the font, alignment and background
     * setters.
     */
    private float currentTextSize;
    private boolean currentBold = false;
    private boolean currentReverse = false;
    private int currentAlign = ALIGN_LEFT;

    /** Paint pro mereni sirky radky. */
    private final Paint measurePaint = new Paint();

    /**
     * The printer settings kept here supply the characters per line that set the base text size.
     */
    public TeyaPrinter(Printers printers) {
        this.printer = printers;
    }

    @Override
    public void connect() {
        // The connected state reflects only whether an API object is available; the hasPrinter
        // answer is only logged as a breadcrumb.
        AioReceiptPrintingApi api = TeyaAio.getPrintingApi();
        setConnected(api != null);
        if (api == null) {
            return;
        }
        try {
            // The callback returns Unit.INSTANCE because the SDK expects a Kotlin function
            // returning Unit.
            api.hasPrinter(has -> {
                Sentry.addBreadcrumb("TeyaPrinter hasPrinter=" + has);
                return Unit.INSTANCE;
            });
        } catch (Throwable t) {
            // An exception from hasPrinter is logged and swallowed, and the connected flag set
            // above stays as it is.
            Sentry.captureException(t);
        }
    }

    @Override
    public void setConnected(Boolean connected) {
        // The listener is told on every call, even when the value has not changed.
        this.connected = connected;
        if (onEventListner == null) {
            return;
        }
        if (connected) {
            onEventListner.connected("teyaAio");
        } else {
            onEventListner.disconnected("teyaAio");
        }
    }

    @Override
    public void disconnect() {
        connected = false;
        if (onEventListner != null) {
            onEventListner.disconnected("teyaAio");
        }
    }

    @Override
    public void beforePrint() {
        // Discards ops and any half-built line from a previous job that never reached afterPrint.
        ops.clear();
        pendingLine.setLength(0);
        pendingLineOpen = false;

        // Runs before the style reset so that baseTextSize is already non-zero when it is copied
        // into the current and pending sizes.
        initTypography();

        currentTextSize = baseTextSize;
        currentBold = false;
        currentReverse = false;
        currentAlign = ALIGN_LEFT;

        this.pendingTextSize = baseTextSize;
        this.pendingBold = false;
        this.pendingReverse = false;
        this.pendingAlign = ALIGN_LEFT;
    }

    // ------------------------------------------------------------------ layout
    private void initTypography() {
        if (monospace == null) {
            monospace = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), "fonts/RobotoMono-Regular.ttf");
            monospaceBold = Typeface.create(monospace, Typeface.BOLD);
        }
        if (baseTextSize <= 0f) {
            // A missing or non-positive setting falls back to 32 characters. Example: 32
            // characters give a 12 px cell; if "0" measures 60 px at size 100, the size is 12 *
            // 100 / 60 = 20. This works because glyph width grows linearly with size. A zero
            // measurement falls back to size 20.
            int chars = (printer != null && printer.getAmount_chars_on_line() > 0)
                    ? printer.getAmount_chars_on_line() : DEFAULT_CHARS_ON_LINE;
            // velikost pisma tak, aby se na sirku papiru veslo pozadovane mnozstvi znaku
            float charWidth = PAPER_WIDTH_PX / (float) chars;
            Paint p = new Paint();
            p.setTypeface(monospace);
            p.setTextSize(100f);
            float ref = p.measureText("0");
            baseTextSize = (ref > 0) ? (charWidth * 100f / ref) : 20f;
        }
        // Before beforePrint runs, these fields are still 0, so any early call fills them with the
        // base size.
        if (currentTextSize <= 0f) {
            currentTextSize = baseTextSize;
        }
        if (pendingTextSize <= 0f) {
            pendingTextSize = baseTextSize;
        }
    }

    // ------------------------------------------------------------------ text
    @Override
    public void addText(String text) {
        // Uses the current size and bold; reverse and alignment are picked up later in
        // appendSegment.
        initTypography();
        appendText(text, currentTextSize, currentBold);
    }

    @Override
    public void addDecorText(String text, int textSize, boolean bold, boolean fixed) {
        initTypography();
        // textSize is relative to 20, so 40 doubles the base size and 10 halves it. Zero or a
        // negative value keeps the current size.
        float size = (textSize > 0)
                ? baseTextSize * textSize / 20f
                : currentTextSize;
        // The given bold overrides the current bold for this text only, while reverse and
        // alignment still come from the current style.
        appendText(text, size, bold);
    }

    /**
     * Prida text do rozepsane radky. Radka se uzavira jen znakem "\n", takze fragmenty
     * pripisovane postupne skonci na jedne radce.
     */
    private void appendText(String text, float size, boolean bold) {
        if (text == null) {
            return;
        }
        initTypography();
        // The limit of -1 keeps trailing empty parts: "abc\n" gives ["abc", ""], so the line is
        // flushed after abc. "\n\n" gives three empty parts and two flushes, which makes two blank
        // lines.
        String[] parts = text.split("\n", -1);
        for (int i = 0; i < parts.length; i++) {
            appendSegment(parts[i], size, bold);
            // No flush follows the last part, so text without a trailing newline stays open for
            // the next fragment.
            if (i < parts.length - 1) {
                flushPendingLine();
            }
        }
    }

    private void appendSegment(String part, float size, boolean bold) {
        // An empty part never opens a line, so a newline with nothing before it produces a blank
        // row in the current style.
        if (part.isEmpty()) {
            return;
        }
        // The first fragment of a line fixes its initial size, bold, reverse and alignment.
        if (!pendingLineOpen) {
            pendingLineOpen = true;
            pendingTextSize = size;
            pendingBold = bold;
            pendingReverse = currentReverse;
            pendingAlign = currentAlign;
        } else {
            // Later fragments can only enlarge the size and switch on bold or reverse, while
            // alignment takes the latest value. Example: a normal "Total " followed by a large
            // "100" draws the whole row bold at 1.2 times the base size.
            pendingTextSize = Math.max(pendingTextSize, size);
            pendingBold = pendingBold || bold;
            pendingReverse = pendingReverse || currentReverse;
            pendingAlign = currentAlign;
        }
        pendingLine.append(part);
    }

    private void flushPendingLine() {
        // With no open line, a newline becomes a blank row in the current style.
        if (!pendingLineOpen) {
            // prazdna radka
            addLine("", currentTextSize, currentBold, currentReverse, currentAlign);
            return;
        }
        // The buffer is cleared before addLine so that the next fragment starts a fresh line.
        String line = pendingLine.toString();
        pendingLine.setLength(0);
        pendingLineOpen = false;
        addLine(line, pendingTextSize, pendingBold, pendingReverse, pendingAlign);
    }

    /** Rozlozi jednu radku na prvky podle sirky papiru. */
    private void addLine(String text, float size, boolean bold, boolean reverse, int align) {
        initTypography();
        // Measuring uses the same face and size as render, so the wrap points match the drawn
        // width.
        measurePaint.setTypeface(bold ? monospaceBold : monospace);
        measurePaint.setTextSize(size);
        Paint.FontMetrics fm = measurePaint.getFontMetrics();
        // Ascent is negative, so the row height runs from ascent to descent, and the baseline sits
        // -ascent below the top of the row.
        float lineHeight = fm.descent - fm.ascent;
        float baseline = -fm.ascent;

        // A blank line still becomes an op so that it takes up vertical space.
        if (text == null || text.isEmpty()) {
            ops.add(buildTextOp("", size, bold, reverse, align, lineHeight, baseline));
            return;
        }
        int start = 0;
        while (start < text.length()) {
            String remaining = text.substring(start);
            // breakText returns how many characters fit in 385 px. The extra pixel keeps a line
            // that measures just over 384 from wrapping early. Each piece becomes its own row of
            // the same height; a 40-character line at 32 per line gives rows of 32 and 8.
            int count = measurePaint.breakText(remaining, true, PAPER_WIDTH_PX + WRAP_TOLERANCE_PX, null);
            if (count <= 0) {
                // A zero count only happens when a single glyph is wider than the limit; that
                // glyph is then clipped at the right edge of the bitmap.
                count = 1; // aspon jeden znak, aby se cyklus posunul
            }
            ops.add(buildTextOp(remaining.substring(0, count), size, bold, reverse, align,
                    lineHeight, baseline));
            start += count;
        }
    }

    private Op buildTextOp(String text, float size, boolean bold, boolean reverse, int align,
                           float lineHeight, float baseline) {
        Op op = new Op();
        op.text = text;
        op.textSize = size;
        op.bold = bold;
        op.reverse = reverse;
        op.align = align;
        op.height = lineHeight;
        op.baselineOffset = baseline;
        return op;
    }

    // ------------------------------------------------------------------ bitmap + flow
    @Override
    public void printBitmap(Bitmap original) {
        if (original == null) {
            return;
        }
        Bitmap bitmap = original;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Wide images are first scaled to the paper width with proportional height; 576x300
        // becomes 384x200.
        if (width > PAPER_WIDTH_PX) {
            int newHeight = Math.max(1, Math.round(height * (float) PAPER_WIDTH_PX / width));
            bitmap = Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH_PX, newHeight, false);
        }
        // The second pass keeps a tall image within one chunk by shrinking its width in
        // proportion; 384x4400 becomes 192x2200.
        if (bitmap.getHeight() > MAX_CHUNK_HEIGHT_PX) {
            int newWidth = Math.max(1, Math.round(bitmap.getWidth() * (float) MAX_CHUNK_HEIGHT_PX / bitmap.getHeight()));
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, MAX_CHUNK_HEIGHT_PX, false);
        }
        Op op = new Op();
        op.bitmap = bitmap;
        // A bitmap takes the current alignment but ignores reverse, and its height adds no extra
        // line spacing.
        op.align = currentAlign;
        op.height = bitmap.getHeight();
        ops.add(op);
    }

    // ------------------------------------------------------------------ font, zarovnani
    // Nastaveni fontu se mapuje na velikost a tucnost vykreslovaneho textu.

    @Override
    public void setLargeFont() {
        initTypography();
        // This also switches bold on; it affects only fragments appended after the call, though a
        // line that is already open takes the larger size and bold when the next fragment joins
        // it.
        currentTextSize = baseTextSize * LARGE_MULTIPLIER;
        currentBold = true;
    }

    @Override
    public void setExtraLargeFont() {
        initTypography();
        currentTextSize = baseTextSize * EXTRA_LARGE_MULTIPLIER;
        currentBold = true;
    }

    @Override
    public void setNormalFont() {
        initTypography();
        currentTextSize = baseTextSize;
        currentBold = false;
    }

    @Override
    public void setCenterAlign() {
        // Alignment applies to fragments appended afterwards, and an open line uses the alignment
        // of its last fragment.
        currentAlign = ALIGN_CENTER;
    }

    @Override
    public void setLeftAlign() {
        currentAlign = ALIGN_LEFT;
    }

    @Override
    public void setRightAlign() {
        currentAlign = ALIGN_RIGHT;
    }

    @Override
    public void setReverseTextBg() {
        // Once any fragment of an open line is reversed, the whole row is drawn reversed.
        currentReverse = true;
    }

    @Override
    public void setNormalTextBg() {
        currentReverse = false;
    }

    @Override
    public void lineFeed(int lines) {
        initTypography();
        // The open line is flushed first so that the feed starts below it. A count of zero or less
        // only flushes.
        if (pendingLineOpen) {
            flushPendingLine();
        }
        for (int i = 0; i < lines; i++) {
            // Fed lines are never bold, and their height follows the current text size.
            addLine("", currentTextSize, false, currentReverse, currentAlign);
        }
    }

    @Override
    public void printEscData(byte[] data) {
        // Surova ESC/POS data se zde ignoruji, zaznamena se jen jejich delka.
        if (data == null) {
            return;
        }
        Sentry.addBreadcrumb("TeyaPrinter.printEscData ignorovano, delka=" + data.length);
    }

    // --------------------------------------------------------------- print jobs
    @Override
    public void afterPrint() {
        try {
            // Without this flush, a final fragment that lacks "\n" would never become an op.
            if (pendingLineOpen) {
                flushPendingLine();
            }
            // The chunks keep their own lists of the same Op objects, so clearing ops lets the
            // next job start building while the queue thread prints.
            List<List<Op>> chunks = buildChunks(ops);
            ops.clear();
            if (chunks.isEmpty()) {
                return;
            }
            // Tisk bezi ve frontovem vlaknu, aby cekani na tiskarnu neblokovalo volajiciho.
            PRINT_EXECUTOR.execute(() -> runPrintJob(chunks));
        } catch (Throwable t) {
            Sentry.captureException(t);
            // Errors here, before anything is queued, are reported as a general print failure.
            reportMessage(messagePrintFailed());
        }
    }

    /**
     * Rozkouskuje prvky do davek tak, aby zadna nepresahla limit 2200 px vysky.
     *
     * Prvek, ktery sam prevysuje limit, jde do vlastni davky.
     */
    private List<List<Op>> buildChunks(List<Op> source) {
        // Greedy packing example: heights 1000, 1000 and 500 give chunks [1000, 1000] and [500],
        // because 2000 + 500 is over 2200.
        List<List<Op>> chunks = new ArrayList<>();
        List<Op> current = new ArrayList<>();
        float currentHeight = 0f;
        for (Op op : source) {
            // The non-empty check avoids emitting an empty chunk when the very first op is already
            // too tall.
            if (currentHeight + op.height > MAX_CHUNK_HEIGHT_PX && !current.isEmpty()) {
                chunks.add(current);
                current = new ArrayList<>();
                currentHeight = 0f;
            }
            // An oversized op gets a chunk of its own. The check above has already closed the open
            // chunk, so order is kept, and packing resumes with a fresh chunk.
            if (op.height > MAX_CHUNK_HEIGHT_PX) {
                Sentry.addBreadcrumb("TeyaPrinter: prvek prekracuje limit davky, vyska=" + op.height);
                List<Op> single = new ArrayList<>();
                single.add(op);
                chunks.add(single);
                continue;
            }
            current.add(op);
            currentHeight += op.height;
        }
        if (!current.isEmpty()) {
            chunks.add(current);
        }
        return chunks;
    }

    /** Vytiskne vsechny davky postupne (bezi ve frontovem vlaknu). */
    private void runPrintJob(List<List<Op>> chunks) {
        try {
            // The API is fetched again at print time, since availability can change after connect.
            AioReceiptPrintingApi api = TeyaAio.getPrintingApi();
            if (api == null) {
                reportMessage(messageNoTeyaApp());
                return;
            }
            // Each chunk waits for its own result before the next one is sent.
            for (List<Op> chunk : chunks) {
                if (!printChunk(api, chunk)) {
                    return; // doslo k selhani, dalsi davky uz nema smysl tisknout
                }
            }
        } catch (Throwable t) {
            Sentry.captureException(t);
            reportMessage(messagePrintFailed());
        }
    }

    /**
     * Posle jednu davku do tiskarny a ceka na vysledek.
     */
    private boolean printChunk(AioReceiptPrintingApi api, List<Op> chunk) {
        // printDone becomes true only once the wait ends without a timeout or exception; only then
        // does finally recycle the bitmap.
        Bitmap bitmap = null;
        boolean printDone = false;
        try {
            bitmap = render(chunk);
            // The latch lets the listener release the waiting thread once. settled decides whether
            // the listener or the timeout path claims completion.
            CountDownLatch done = new CountDownLatch(1);
            AtomicBoolean settled = new AtomicBoolean(false);
            AtomicReference<String> problem = new AtomicReference<>(null);

            // Image wraps the Android bitmap in the SDK's image type.
            PrintingStatusSubscription subscription = api.printCustomImage(AndroidImageFactoryKt.Image(bitmap));

            subscription.subscribe(new PrintingStatusSubscription.Listener() {
                @Override
                public void onPrintingStateChanged(PrintStateDetails state) {
                    try {
                        PrintStateDetails.PrintStatus status = state.getStatus();
                        // Intermediate statuses are ignored; only Printed or Failed release the
                        // latch.
                        if (status == PrintStateDetails.PrintStatus.Printed || status == PrintStateDetails.PrintStatus.Failed) {
                            if (status == PrintStateDetails.PrintStatus.Failed) {
                                // The problem is stored before countDown, and await then
                                // guarantees the waiting thread sees it.
                                problem.set(failureMessage(state.getPrintFailure()));
                                Sentry.captureMessage("TeyaPrinter selhal: " + state.getPrintFailure() + " / " + state.getErrorMessage());
                            }
                            // When the timeout path has already claimed completion, a late result
                            // does not unsubscribe or count down.
                            if (settled.compareAndSet(false, true)) {
                                subscription.unsubscribeAll();
                                done.countDown();
                            }
                        }
                    } catch (Throwable t) {
                        // An exception while handling a status counts as a failure and releases
                        // the waiter regardless of settled.
                        Sentry.captureException(t);
                        problem.set(messagePrintFailed());
                        settled.set(true);
                        done.countDown();
                    }
                }
            });

            // await returns true when the latch was released and false after 60 seconds.
            boolean finished = done.await(CHUNK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // If the listener settles at the moment of timeout, compareAndSet fails and the code
            // goes on to read the stored result as if the wait had finished.
            if (!finished && settled.compareAndSet(false, true)) {
                try {
                    subscription.unsubscribeAll();
                } catch (Throwable t) {
                    Sentry.captureException(t);
                }
                Sentry.captureMessage("TeyaPrinter: vyprsel cas na odpoved tiskarny (" + CHUNK_TIMEOUT_MS + " ms)");
                reportMessage(messageTimeout());
                return false;
            }
            // This line is reached after both Printed and Failed, so the bitmap is recycled in
            // both cases.
            printDone = true;
            String failure = problem.get();
            if (failure != null) {
                reportMessage(failure);
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the executor thread can still see it.
            Thread.currentThread().interrupt();
            Sentry.captureException(e);
            reportMessage(messagePrintFailed());
            return false;
        } catch (Throwable t) {
            Sentry.captureException(t);
            reportMessage(messagePrintFailed());
            return false;
        } finally {
            // Bitmapu uvolnime jen tehdy, kdyz tiskarna davku dokoncila; jinak ji SDK muze jeste pouzivat.
            if (bitmap != null && printDone && !bitmap.isRecycled()) {
                try {
                    bitmap.recycle();
                } catch (Throwable ignore) {
                    Sentry.captureException(ignore);
                }
            }
        }
    }

    /** Vykresli prvky davky do jedne bitmapy o sirce papiru. */
    private Bitmap render(List<Op> chunk) {
        // Sums the row and bitmap heights in pixels.
        float totalHeight = 0f;
        for (Op op : chunk) {
            totalHeight += op.height;
        }
        // The height is at least 1 px so createBitmap never gets zero. The 2200 px cap only cuts a
        // chunk holding a single oversized op.
        int height = Math.max(1, Math.min(MAX_CHUNK_HEIGHT_PX, (int) Math.ceil(totalHeight)));
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH_PX, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // ARGB_8888 bitmaps start transparent, so the page is filled white first.
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        // With anti-aliasing off, glyph edges are pure black or white with no grey pixels.
        paint.setAntiAlias(false);
        paint.setSubpixelText(false);

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(Color.BLACK);

        float y = 0f;
        for (Op op : chunk) {
            if (op.bitmap != null) {
                // Bitmaps are placed at their own width, shifted by alignment.
                float x = horizontalOffset(op.align, op.bitmap.getWidth());
                canvas.drawBitmap(op.bitmap, x, y, null);
                y += op.height;
                continue;
            }
            paint.setTypeface(op.bold ? monospaceBold : monospace);
            paint.setTextSize(op.textSize);
            // A reversed row fills its whole width black and draws the text in white.
            if (op.reverse) {
                canvas.drawRect(0f, y, PAPER_WIDTH_PX, y + op.height, fillPaint);
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.BLACK);
            }
            // The row is measured again with the drawing paint so that centre and right offsets
            // use the actual text width.
            float textWidth = paint.measureText(op.text);
            float x = horizontalOffset(op.align, textWidth);
            // baselineOffset moves from the top of the row to the text baseline.
            canvas.drawText(op.text, x, y + op.baselineOffset, paint);
            y += op.height;
        }
        return bitmap;
    }

    /**
     * With 384 px paper and 200 px content, centre gives 92 and right gives 184; content wider
     * than the paper gives 0.
     */
    private float horizontalOffset(int align, float contentWidth) {
        switch (align) {
            case ALIGN_CENTER:
                return Math.max(0f, (PAPER_WIDTH_PX - contentWidth) / 2f);
            case ALIGN_RIGHT:
                return Math.max(0f, PAPER_WIDTH_PX - contentWidth);
            default:
                return 0f;
        }
    }

    /**
     * Messages are read from the application context each time one is reported.
     */
    private static String messagePrintFailed() {
        return MyApplication.getAppContext().getString(R.string.TeyaAioPrintFailed);
    }

    private static String messageNoTeyaApp() {
        return MyApplication.getAppContext().getString(R.string.TeyaAioNotAvailable);
    }

    private static String messageTimeout() {
        return MyApplication.getAppContext().getString(R.string.TeyaAioPrinterTimeout);
    }

    /** Prelozi strukturovanou kauzu selhani tisku na nase preklady. */
    private String failureMessage(PrintStateDetails.PrintFailure failure) {
        // A null failure and any unmapped failure both give the general print failure message.
        Context context = MyApplication.getAppContext();
        if (failure == null) {
            return context.getString(R.string.TeyaAioPrintFailed);
        }
        switch (failure) {
            case OutOfPaper:
                return context.getString(R.string.TeyaAioPrinterOutOfPaper);
            case CoverOpen:
                return context.getString(R.string.TeyaAioPrinterCoverOpen);
            case LowBattery:
                return context.getString(R.string.TeyaAioPrinterLowBattery);
            case Overheated:
                return context.getString(R.string.TeyaAioPrinterOverheated);
            case Busy:
                return context.getString(R.string.TeyaAioPrinterBusy);
            case NetworkError:
                return context.getString(R.string.TeyaAioPrinterNetworkError);
            default:
                return context.getString(R.string.TeyaAioPrintFailed);
        }
    }

    /**
     * Called from the queue thread, so delivery is posted to the main looper; the message is
     * dropped when no listener is set.
     */
    private void reportMessage(String reason) {
        if (onEventListner == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> onEventListner.printerMessage(reason));
    }

    /**
     * Paper cut, cash drawer and printer search have no effect on this printer; these calls return
     * without doing anything.
     */
    @Override
    public void cutPaper() {
    }

    @Override
    public void openCashBox() {
    }

    @Override
    public void search() {
    }

    /** Jeden prvek stranky: radka textu nebo bitmapa. */
    private static class Op {
        /**
         * A text op has bitmap null and a bitmap op has text null; render tells them apart by the
         * bitmap. height is in pixels, and baselineOffset is used only for text.
         */
        String text;
        Bitmap bitmap;
        float textSize;
        boolean bold;
        boolean reverse;
        int align;
        float height;
        float baselineOffset;
    }
}
