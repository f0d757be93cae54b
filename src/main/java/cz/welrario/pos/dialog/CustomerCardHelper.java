/*
 * Builds two material dialogs: an empty state offering a customer search plus the active loyalty
 * program's QR code, and a customer card showing name, avatar, contact, credit, discount,
 * addresses and loyalty stats. The card is filled first from the local database and the given
 * order. fetchFreshData then fires two asynchronous API calls that save fresh credit and loyalty
 * data locally and patch the already shown view through runOnUi. The active program is the first
 * row with active = 1, looked up again wherever it is needed. Failures in QR encoding, image
 * loading and response handling are caught and leave the data already shown in place.
 */
package cz.welrario.pos.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Helper class for showing customer card dialogs.
 * Provides consistent UI for displaying customer info, stats, and loyalty card info.
 */
public class CustomerCardHelper {

    /**
     * Called when the user taps the search button, after the empty-state dialog has been told to
     * dismiss.
     */
    public interface AddCustomerListener {
        void onSearchCustomer();
    }

    /**
     * Listener for credit-related actions on the customer card.
     */
    public interface CreditActionListener {
        /** Called when cashier wants to add credit to this customer */
        void onAddCredit();
    }

    /**
     * Show the "Add Customer" empty state dialog with a search button and optional QR code.
     * Uses the default button text (AddCustomerFromPOS).
     */
    public static void showAddCustomer(Context context, AddCustomerListener listener) {
        // Delegates with the AddCustomerFromPOS string as the button label.
        showAddCustomer(context,
                context.getResources().getString(R.string.AddCustomerFromPOS),
                listener);
    }

    /**
     * Show the "Add Customer" empty state dialog with a custom button text.
     * @param buttonText text for the primary button
     */
    public static void showAddCustomer(Context context, String buttonText, AddCustomerListener listener) {
        // Find active loyalty program
        cz.welrario.pos.loyalty.model.LoyaltyProgram activeLoyaltyProgram = new Select()
                .from(cz.welrario.pos.loyalty.model.LoyaltyProgram.class)
                .where("active = ?", 1)
                .executeSingle();

        // Uses build() rather than show() so the custom view can be wired before it is displayed
        // in the last step.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .neutralText(context.getResources().getString(R.string.Back))
                .customView(R.layout.dialog_add_customer, false);

        MaterialDialog dialog = builder.build();
        View view = dialog.getCustomView();

        // Setup primary button
        Button btnSearch = view.findViewById(R.id.btn_search_customer);
        btnSearch.setText(buttonText);
        btnSearch.setOnClickListener(v -> {
            // Dismiss runs before the callback, so anything the listener opens starts after this
            // dialog is already closing.
            dialog.dismiss();
            listener.onSearchCustomer();
        });

        // Setup loyalty QR code if program exists
        if (activeLoyaltyProgram != null) {
            // Without an active program this section keeps the visibility the layout gives it.
            View qrSection = view.findViewById(R.id.loyalty_qr_section);
            qrSection.setVisibility(View.VISIBLE);

            try {
                String link = activeLoyaltyProgram.getLink();
                QRCodeWriter writer = new QRCodeWriter();
                // Requests a 400x400 matrix and then reads its real size back, so the loops cover
                // exactly the encoded area. Each cell becomes one pixel, black when set and white
                // otherwise, in an RGB_565 bitmap without alpha.
                BitMatrix bitMatrix = writer.encode(link, BarcodeFormat.QR_CODE, 400, 400);

                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                ImageView qrImage = view.findViewById(R.id.add_customer_qr_code);
                qrImage.setImageBitmap(bmp);
            } catch (Exception ignored) {
                // Any failure while encoding or drawing hides the section that was just made
                // visible, so the dialog shows no partial QR code.
                view.findViewById(R.id.loyalty_qr_section).setVisibility(View.GONE);
            }
        }

        dialog.show();
    }

    /**
     * Show customer card dialog with full info.
     * Loyalty data is pre-loaded from local cache, fresh data fetched from API in background.
     */
    public static MaterialDialog show(Context context, Base base, Customers customer) {
        // Shorthand with no order context and no credit button.
        return show(context, base, customer, null, null);
    }

    /**
     * Show customer card dialog with optional credit action for cashier mode.
     * @param orders order context for loyalty data, may be null
     * @param creditListener if not null, shows an add-credit button for cashier
     */
    public static MaterialDialog show(Context context, Base base, Customers customer,
                                       Orders orders, CreditActionListener creditListener) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .neutralText(context.getResources().getString(R.string.Back))
                .customView(R.layout.dialog_customer, false);

        // The positive add-credit button is added only when a creditListener is given.
        if (creditListener != null) {
            builder.positiveText(R.string.AddCreditToCustomer)
                   .positiveColor(context.getResources().getColor(R.color.sm_primary))
                   .onPositive((dialog, which) -> creditListener.onAddCredit());
        }

        MaterialDialog dialog = builder.build();

        View view = dialog.getCustomView();
        // populate runs first, so setupLoyalty and the async refresh can override its visibility
        // choices for the loyalty views.
        populate(view, base, customer);

        // Load loyalty data from local cache with order context
        cz.welrario.pos.loyalty.model.LoyaltyProgram activeLoyaltyProgram = new Select()
                .from(cz.welrario.pos.loyalty.model.LoyaltyProgram.class)
                .where("active = ?", 1)
                .executeSingle();

        // With a program, setupLoyalty may show stats from the order or database card. Without
        // one, the card stat and its divider are hidden even when populate left them visible
        // because the customer holds a card uuid.
        if (activeLoyaltyProgram != null) {
            setupLoyalty(view, base, customer, orders, activeLoyaltyProgram);
        } else {
            // No loyalty program - hide loyalty elements
            view.findViewById(R.id.loyalty_card_stat).setVisibility(View.GONE);
            view.findViewById(R.id.stats_divider_2).setVisibility(View.GONE);
        }

        // Fetch fresh data from API
        fetchFreshData(context, base, view, customer, activeLoyaltyProgram != null);

        // Shown after both requests are queued; their callbacks write into this same view object
        // whenever they arrive.
        dialog.show();
        return dialog;
    }

    /** Populate all customer data into the dialog view */
    public static void populate(View view, Base base, Customers customer) {
        // fullName feeds both the name label and the initials fallback.
        String fullName = customer.getFullName();

        // Name
        TextView nameView = (TextView) view.findViewById(R.id.customer_name);
        nameView.setText(fullName);

        // Avatar initials
        TextView avatarInitials = (TextView) view.findViewById(R.id.avatar_initials);
        avatarInitials.setText(getInitials(fullName));

        // Avatar photo
        String avatarUrl = customer.getAvatar();
        // Skips empty URLs, URLs ending in "/" and any containing "blank.png", so those customers
        // keep the initials avatar.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.endsWith("/") && !avatarUrl.contains("blank.png")) {
            ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
            TextView initialsView = (TextView) view.findViewById(R.id.avatar_initials);
            View avatarBg = view.findViewById(R.id.avatar_bg);

            try {
                // Picasso loads asynchronously. On success the photo replaces the initials and
                // their background; on error only the image view is hidden, so the initials
                // remain.
                Picasso.get()
                        .load(avatarUrl)
                        .into(avatarImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                avatarImage.setVisibility(View.VISIBLE);
                                // Hide initials and background when image loads successfully
                                initialsView.setVisibility(View.GONE);
                                avatarBg.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                // Keep initials visible on error
                                avatarImage.setVisibility(View.GONE);
                            }
                        });
            } catch (Exception e) {
                // Keep initials on error
            }
        }

        // Email
        setTextOrHide(view, R.id.email, customer.getEmail());
        // Contact
        setTextOrHide(view, R.id.contact, customer.getContact());

        // Credit
        String formattedCredit = base != null ? base.showMoneyNice(customer.getCredit()) : String.format("%.2f", customer.getCredit());

        // Stats - show/hide based on available data
        boolean hasDiscount = customer.getDefault_discout() > 0;
        // A customer counts as holding a loyalty card only when the stored uuid is non-empty,
        // which decides whether the card stat stays visible here.
        boolean hasLoyaltyCustomerCard = customer.getLoyalty_card_uuid() != null && !customer.getLoyalty_card_uuid().isEmpty();

        // Without a Base, credit is formatted with two decimals in the default locale, so 12.5
        // shows as 12.50 (or 12,50 where the comma is the decimal separator).
        TextView creditView = (TextView) view.findViewById(R.id.credit_status);
        creditView.setText(formattedCredit);

        if (hasDiscount) {
            ((TextView) view.findViewById(R.id.discount)).setText(customer.getDefault_discout() + " %");
        } else {
            // A zero or negative discount hides the stat and its divider; a positive one, set just
            // above, shows 10 as "10 %".
            view.findViewById(R.id.discount_stat).setVisibility(View.GONE);
            view.findViewById(R.id.stats_divider_1).setVisibility(View.GONE);
        }

        if (!hasLoyaltyCustomerCard) {
            view.findViewById(R.id.loyalty_card_stat).setVisibility(View.GONE);
            view.findViewById(R.id.stats_divider_2).setVisibility(View.GONE);
        }

        // Details section
        boolean hasBarcode = !isEmpty(customer.getBarcode());
        // Section visibility uses the trimming isEmpty, but the rows use setTextOrHide, which does
        // not trim. A whitespace-only barcode and note therefore hide the whole section even
        // though their rows keep the text.
        boolean hasNote = !isEmpty(customer.getNote());

        setTextOrHide(view, R.id.barcode, R.id.barcode_row, customer.getBarcode());
        setTextOrHide(view, R.id.note, R.id.note_row, customer.getNote());

        // The details section is hidden only when neither barcode nor note has non-blank text.
        if (!hasBarcode && !hasNote) {
            view.findViewById(R.id.details_section).setVisibility(View.GONE);
        }

        // Addresses
        setTextOrHide(view, R.id.billing_address, R.id.billing_section, customer.getBilling_address());
        // Each empty address hides its whole section, not just the text view.
        setTextOrHide(view, R.id.delivery_address, R.id.delivery_section, customer.getDelivery_address());
    }

    /**
     * Setup loyalty section using the order's loyalty card, or the customer's stored card as fallback.
     */
    private static void setupLoyalty(View view, Base base, Customers customer,
                                      Orders orders,
                                      cz.welrario.pos.loyalty.model.LoyaltyProgram program) {
        // A card attached to the order wins over the customer's stored card. The database fallback
        // takes the first card whose customer_id matches.
        LoyaltyProgramCard loyaltyCard = null;

        // Try order-scoped loyalty card first
        if (orders != null && orders.getLoyaltyCard() != null) {
            loyaltyCard = orders.getLoyaltyCard();
        }
        // Fallback: load customer-scoped card from DB
        else if (customer != null) {
            loyaltyCard = new Select()
                    .from(LoyaltyProgramCard.class)
                    .where("customer_id = ?", customer.getId())
                    .executeSingle();
        }

        // With no card found, the loyalty section and stats row keep their layout visibility; only
        // fetchFreshData can reveal them later.
        if (loyaltyCard != null) {
            view.findViewById(R.id.loyalty_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.loyalty_stats_row).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.loyalty_stamps))
                    .setText(String.valueOf(loyaltyCard.getStamps()));
            ((TextView) view.findViewById(R.id.loyalty_rewards))
                    .setText(String.valueOf(loyaltyCard.getRewards()));
            ((TextView) view.findViewById(R.id.loyalty_visits))
                    .setText(String.valueOf(loyaltyCard.getVisits()));
        }
    }

    /**
     * Draws the program link as a QR code into the card dialog's loyalty section and reveals the
     * section and QR wrapper. It is reached only from fetchFreshData's failure paths, and an
     * encoding error leaves the view untouched.
     */
    private static void showLoyaltyQr(View view, cz.welrario.pos.loyalty.model.LoyaltyProgram program) {
        try {
            String link = program.getLink();
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(link, BarcodeFormat.QR_CODE, 400, 400);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            ImageView qr = view.findViewById(R.id.loyalty_qr_code);
            qr.setImageBitmap(bmp);
            view.findViewById(R.id.loyalty_section).setVisibility(View.VISIBLE);
            view.findViewById(R.id.loyalty_qr_wrapper).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetch fresh customer + loyalty data from API in background and update dialog.
     */
    private static void fetchFreshData(Context context, Base base, View view,
                                        Customers customer, boolean hasLoyaltyProgram) {
        // The code below only enqueues requests. The outer catch covers setup failures such as
        // building the service and then skips the refresh silently.
        try {
            // When no Base is supplied, one is built from the context so the auth token and device
            // id can be read.
            if (base == null) base = new Base(context, "");
            WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);
            final Base finalBase = base;

            // 1. Refresh credit
            api.reloadCredit(
                    base.getAuthToken(),
                    base.getUniqueDeviceId(),
                    customer.getCustomerId()
            ).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Non-2xx or empty responses leave the credit shown by populate.
                    if (!response.isSuccessful() || response.body() == null) return;
                    try {
                        JsonObject body = response.body();
                        // A JSON null credit becomes 0.00. A missing key throws inside the try,
                        // which leaves both the database and the screen unchanged.
                        double freshCredit = body.get("credit").isJsonNull()
                                ? 0.00 : body.get("credit").getAsDouble();

                        // Saved before the UI update, so the new credit persists even when runOnUi
                        // drops the update.
                        customer.setCredit(freshCredit);
                        customer.save();

                        runOnUi(context, () -> {
                            // Update the credit TextView in place
                            TextView creditView = view.findViewById(R.id.credit_status);
                            if (creditView != null) {
                                creditView.setText(finalBase.showMoneyNice(freshCredit));
                            }
                        });
                    } catch (Exception ignored) {}
                }
                // A failed credit request is ignored and the cached value stays on screen.
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {}
            });

            // 2. Refresh loyalty card
            if (hasLoyaltyProgram) {
                api.loadLoyaltyCardByCustomer(
                        base.getAuthToken(),
                        base.getUniqueDeviceId(),
                        customer.getCustomerId()
                ).enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // On an unsuccessful or empty loyalty response, the active program is
                        // queried again here rather than passed in, and its QR code is shown.
                        if (!response.isSuccessful() || response.body() == null) {
                            // API failed - fall back to the active program's QR code
                            cz.welrario.pos.loyalty.model.LoyaltyProgram program = new Select()
                                    .from(cz.welrario.pos.loyalty.model.LoyaltyProgram.class)
                                    .where("active = ?", 1)
                                    .executeSingle();
                            if (program != null) {
                                runOnUi(context, () -> showLoyaltyQr(view, program));
                            }
                            return;
                        }
                        try {
                            JsonObject body = response.body();

                            // Get data object
                            JsonObject data = body.getAsJsonObject("data");
                            // A missing data object ends handling without touching the UI or the
                            // database.
                            if (data == null) return;

                            // Extract fields
                            int stamps = data.has("stamps") ? data.get("stamps").getAsInt() : 0;
                            // Absent counters default to 0 and uniq defaults to empty, so a
                            // partial data object still updates the display.
                            int rewards = data.has("rewards") ? data.get("rewards").getAsInt() : 0;
                            int visits = data.has("visits") ? data.get("visits").getAsInt() : 0;
                            String uniq = data.has("uniq") ? data.get("uniq").getAsString() : "";

                            // Only a card with a non-empty uniq is saved; without one, the UI
                            // below still shows the fetched counters.
                            if (!uniq.isEmpty()) {
                                // Persist to local DB
                                LoyaltyProgramCard existing = new Select()
                                        .from(LoyaltyProgramCard.class)
                                        .where("uniq = ?", uniq)
                                        .executeSingle();

                                // Cards are matched by uniq. A new card is created and tied to
                                // this customer, while an existing card keeps its current
                                // customer.
                                if (existing == null) {
                                    existing = new LoyaltyProgramCard();
                                    existing.setUniq(uniq);
                                    existing.setCustomer(customer);
                                }

                                existing.setStamps(stamps);
                                existing.setRewards(rewards);
                                existing.setVisits(visits);
                                if (data.has("discount")) {
                                    existing.setDiscount(data.get("discount").getAsInt());
                                }
                                if (data.has("id")) {
                                    existing.setCloudId(data.get("id").getAsLong());
                                }
                                // The template id is resolved to a local program through cloud_id;
                                // if none matches, the card's program is set to null.
                                if (data.has("loyalty_card_template_id")) {
                                    long templateId = data.get("loyalty_card_template_id").getAsLong();
                                    existing.setLoyaltyProgramId(new Select()
                                            .from(cz.welrario.pos.loyalty.model.LoyaltyProgram.class)
                                            .where("cloud_id = ?", templateId)
                                            .executeSingle());
                                }
                                existing.save();
                            }

                            // Update UI
                            final int fStamps = stamps;
                            final int fRewards = rewards;
                            final int fVisits = visits;

                            // Success shows the stats and hides any QR fallback that an earlier
                            // failure drew.
                            runOnUi(context, () -> {
                                view.findViewById(R.id.loyalty_section).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.loyalty_stats_row).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.loyalty_qr_wrapper).setVisibility(View.GONE);

                                ((TextView) view.findViewById(R.id.loyalty_stamps)).setText(String.valueOf(fStamps));
                                ((TextView) view.findViewById(R.id.loyalty_rewards)).setText(String.valueOf(fRewards));
                                ((TextView) view.findViewById(R.id.loyalty_visits)).setText(String.valueOf(fVisits));
                            });
                        } catch (Exception ignored) {
                        }
                    }

                    // A network failure takes the same QR fallback as an unsuccessful response.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // API failed - fall back to the active program's QR code
                        cz.welrario.pos.loyalty.model.LoyaltyProgram program = new Select()
                                .from(cz.welrario.pos.loyalty.model.LoyaltyProgram.class)
                                .where("active = ?", 1)
                                .executeSingle();
                        if (program != null) {
                            runOnUi(context, () -> showLoyaltyQr(view, program));
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the action to the UI thread only when the context is an Activity that is not
     * finishing. Otherwise the update is dropped, while any database writes made before the call
     * remain.
     */
    private static void runOnUi(Context context, Runnable action) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.runOnUiThread(action);
            }
        }
    }

    /**
     * Takes the first letter of the first and last whitespace-separated words, upper-cased: "anna
     * maria smith" gives "AS", "bob" gives "B", and null or blank gives "?".
     */
    private static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) {
            return (parts[0].substring(0, 1) + parts[parts.length - 1].substring(0, 1)).toUpperCase();
        }
        return parts[0].substring(0, 1).toUpperCase();
    }

    /**
     * Null or whitespace-only counts as empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Hides just the text view when the value is null or has zero length; whitespace counts as
     * content.
     */
    private static void setTextOrHide(View parent, int textViewId, String value) {
        TextView tv = (TextView) parent.findViewById(textViewId);
        if (value != null && !value.isEmpty()) {
            tv.setText(value);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /** Set text on a TextView and hide the row if empty */
    private static void setTextOrHide(View parent, int textViewId, int rowId, String value) {
        // This variant hides the enclosing row instead of the text view, so the whole row
        // disappears.
        if (value != null && !value.isEmpty()) {
            ((TextView) parent.findViewById(textViewId)).setText(value);
        } else {
            parent.findViewById(rowId).setVisibility(View.GONE);
        }
    }
}
