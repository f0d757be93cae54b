/*
 * Lists stored items from the local database five rows at a time, loading further pages as the
 * list is scrolled to its end. A search box filters the list by accent-stripped, lower-cased
 * words, and a swipe gesture asks for confirmation before ItemsSync downloads items. Barcodes are
 * scanned with either a Sunmi scanner app or ZXing, and the result either opens the matching item
 * or offers to create one. The static fields items, itemsListview and itemsListAdapter hold the
 * shared list state. Opening an item writes "item_id" (and for unsaved items "barcode") to the
 * default SharedPreferences before ItemDetailFragment is placed. On non-phone layouts the two
 * panes are resized when the fragment is created and restored when it is destroyed.
 */
package cz.welrario.pos;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.welrario.pos.adapter.ItemsListAdapter;
import cz.welrario.pos.dialog.BarcodeNotFoundDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.sync.ItemsSync;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment - List view of items populated from sqlite database
 */
public class ItemsFragment extends Fragment implements ItemsListAdapter.ItemsInterface, Base.BaseInterface, WelrarioSync.WelrarioSyncInterface, BarcodeNotFoundDialog.BarcodeNotFoundInterface {

    /**
     * Rows currently shown, grown by five per page; static, so it outlives one instance of the
     * fragment and is cleared before each first-page load.
     */
    static ArrayList<Items> items = new ArrayList<Items>();
    private SharedPreferences prefs;
    static ListView itemsListview;
    LoadingDialog pDialog;
    /**
     * Number of rows matching the current query, either the whole table or the active search;
     * compared with items.size() to decide whether another page exists.
     */
    int totalCount = 0;
    public String date = null;
    public long dateSql;

    JSONParser jParser= new JSONParser();
    static ItemsListAdapter itemsListAdapter;
    View rootView = null;
    private boolean isDestroyed = false;

    BarcodeNotFoundDialog barcodeNotFoundDialog;


    private static final String SETTINGS = null;
    private Base base;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set while a page is being appended so that repeated onScroll calls at the list end do not
     * start more loads at the same time.
     */
    protected boolean loading;
    /**
     * Normalized search words; an empty array means no search is active, which makes additems use
     * the name-ordered query and lets swipe refresh be enabled.
     */
    protected String[] search = new String[0];
    protected ItemsSync itemsSync;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate your layout and get your listview.
        rootView = inflater.inflate(R.layout.items_fragment, container, false);
        pDialog = new LoadingDialog(getActivity());
        setHasOptionsMenu(true);
        base = new Base(getActivity(), "ItemsFragment");
        base.setOnExecuteListner(this);

        // Keeps the keyboard closed when the list opens, so the search field does not pull it up.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // On larger screens the list container gets weight 0.4 and the second pane 0.6, so item
        // details can sit beside the list; onDestroy sets them back.
        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout frame_container = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            frame_container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f));

            FrameLayout secondPane = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            secondPane.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));

        }

        // The static list may still hold rows from an earlier instance of this fragment.
        items.clear();;
        // initView must run first: it assigns mSwipeRefreshLayout, which the scroll listener
        // installed by setDataAdapter uses.
        initView();
        setDataAdapter();

        // This fragment receives the welrarioSync callbacks, which stop the refresh spinner and
        // report the outcome.
        itemsSync = new ItemsSync(getContext(), base);
        itemsSync.setOnEventListner(this);

        // When the user chooses to create an item for an unknown barcode, the dialog calls back
        // BarcodeNotFoundCreateItem.
        barcodeNotFoundDialog = new BarcodeNotFoundDialog(getContext(), base);
        barcodeNotFoundDialog.setOnEventListner(this);

        return rootView;
    }


    //--------------------------------menu---------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear(); // clear old actions from menu
        inflater.inflate(R.menu.menu_items, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getActivity().getResources().getString(R.string.items_fragment___search_hint));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        // Submitting only hides the keyboard; filtering happens on every text change below.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String newText) {

                //close keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);


                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries shorter than two characters reset to the unfiltered first page and
                // enable swipe refresh again.
                if (newText.length() >= 2){

                    // NFD splits accented letters into a base letter plus combining marks, and
                    // removing every non-ASCII character drops the marks, so "Čaj Zelený" becomes
                    // "caj zeleny" and then the words ["caj", "zeleny"].
                    String search = Normalizer.normalize(newText, Normalizer.Form.NFD);
                    Pattern pattern = Pattern.compile("[^\\p{ASCII}]");
                    search = pattern.matcher(search).replaceAll("").toLowerCase();
                    ItemsFragment.this.search = search.split(" ");

                    if (search != null) {

                        // Reads only the first five matches, but counts all of them into
                        // totalCount so additems can page through the rest with the same search.
                        List<Items> list = new Select().from(Items.class).search(ItemsFragment.this.search).limit(5).execute();
                        totalCount = new Select().from(Items.class).search(ItemsFragment.this.search).count();
                        items.clear();
                        for (Items items2 : list) {
                            items.add(items2);
                        }
                        itemsListAdapter.setItems(items);
                        itemsListAdapter.notifyDataSetChanged();
                        // Swipe refresh stays off while search results are shown; the scroll
                        // listener also keeps it off as long as search is non-empty.
                        mSwipeRefreshLayout.setEnabled(false);

                    } else {
                        mSwipeRefreshLayout.setEnabled(true);
                        ItemsFragment.this.search = new String[0];
                        refresh();
                    }


                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                    ItemsFragment.this.search = new String[0];
                    refresh();
                }

                return true;
            }

        });



        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add:
                additem();
                return true;
            case R.id.barcode:

                    // When base reports a Sunmi scanner, its scan app is started for a result;
                    // otherwise ZXing is used. Both results end in onActivityResult.
                    Boolean hasSunmiScanner = base.hasSunmiScanner();

                    if(hasSunmiScanner){

                        Intent it = new Intent("com.summi.scan");
                        it.setPackage("com.sunmi.sunmiqrcodescanner");
                        it.putExtra("CURRENT_PPI", 3);// scanning resolution
                        it.putExtra("PLAY_SOUND", true);// scanning prompt sound
                        it.putExtra("PLAY_VIBRATE", false);// scanning prompt vibration
                        it.putExtra("IDENTIFY_INVERSE_QR_CODE", true);// Identify color reversal QR code
                        it.putExtra("IDENTIFY_MORE_CODE", false);// Identify multiple QR codes
                        it.putExtra("IS_SHOW_SETTING", true);// whether to show the setting icon
                        it.putExtra("IS_SHOW_ALBUM", true);// whether to show the album icon
                        // Request code Constant.REQUEST_CODE_SUNMI_SCAN must match the check in
                        // onActivityResult.
                        startActivityForResult(it, Constant.REQUEST_CODE_SUNMI_SCAN);
                    } else {


                        //initiating the qr code scan
                        IntentIntegrator integrator = new IntentIntegrator(getActivity());
                        // The ZXing result is recognised in onActivityResult by
                        // IntentIntegrator.parseActivityResult.
                        integrator.initiateScan();
                    }


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Reloads the first page: five rows by name descending, with totalCount reset to the whole
     * table, then shows either the list or the empty view. Called when a search is cleared and
     * after a successful download.
     */
    public void refresh() {

        items.clear();
        List<Items> list = new Select().from(Items.class).orderBy("name DESC").limit(5).execute();
        totalCount = new Select().from(Items.class).count();

        for (Items items2 : list) {
            items.add(items2);
        }

        itemsListAdapter.setItems(items);
        itemsListAdapter.notifyDataSetChanged();
        itemsListview.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.empty_view).setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Does the same first-page load as refresh, and also builds the adapter and scroll listener;
     * it runs once, from onCreateView.
     */
    public void setDataAdapter() {
        items.clear();
        List<Items> list = new Select().from(Items.class).orderBy("name DESC").limit(5).execute();
        totalCount = new Select().from(Items.class).count();

        for (Items items2 : list) {
            items.add(items2);
        }

        // The empty view is chosen when the adapter is first built, using the first page read
        // here, and again by refresh().
        if (items.size() == 0) {
            itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
            itemsListview.setVisibility(View.GONE);

            TextView tv = (TextView) rootView.findViewById(R.id.empty_view);
            tv.setVisibility(View.VISIBLE);
        } else {
            itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
            itemsListview.setVisibility(View.VISIBLE);

            TextView tv = (TextView) rootView.findViewById(R.id.empty_view);
            tv.setVisibility(View.GONE);
        }
        //set listadapter and item click
        itemsListAdapter = new ItemsListAdapter(getActivity(), R.layout.listview_orderlist, items, base);
        itemsListAdapter.notifyDataSetChanged();
        itemsListview.setAdapter(itemsListAdapter);
        itemsListAdapter.setOnItemClickListner(this);

        // load next page when scrolled to the end; swipe refresh only at top without search
        itemsListview.setOnScrollListener(new AbsListView.OnScrollListener() {


            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The end is reached when the last visible position equals the item count; with 5
                // rows, first 1 and 4 visible gives 5 == 5. The non-zero check keeps an empty list
                // from firing.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // With totalCount 12, loads stop once items holds 12 rows, after pages ending
                    // at 5, 10 and 12.
                    if (loading == false && totalCount != items.size()) {
                        loading = true;
                        additems(); // metoda pro dotazeni dat z db
                    }
                }
                if (firstVisibleItem != -1) {
                    mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && search.length==0);
                }
            }

            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }
        });

    }


    /**
     * Appends the next page at offset items.size(), so with 10 rows shown it reads rows 10 to 14.
     * It uses the search query when words are set, and otherwise the same ordering as refresh so
     * that pages line up.
     */
    public void additems(){


        List<Items> list;

        if(search.length > 0) {
            list = new Select().from(Items.class).search(search).offset(items.size()).limit(5).execute();
        } else {
            list = new Select().from(Items.class).orderBy("name DESC").offset(items.size()).limit(5).execute();
        }

        for (Items items2 : list) {
            items.add(items2);
        }
        // Cleared only after the rows are added, which lets the next end-of-list scroll load
        // another page.
        loading = false;
        itemsListAdapter.setItems(items);
        itemsListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up the swipe gesture: pulling starts the spinner and opens a confirmation dialog.
     * Because autoDismiss is off, each button dismisses the dialog itself.
     */
    public void initView() {

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        new MaterialDialog.Builder(getActivity())
                                .neutralText(getResources().getString(R.string.Back))
                                .positiveText(getResources().getString(R.string.Yes))
                                .content(getResources().getString(R.string.ConfirmDownloadAction))
                                .canceledOnTouchOutside(false)
                                .autoDismiss(false)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The spinner keeps running until one of the welrarioSync
                                        // callbacks stops it.
                                        mSwipeRefreshLayout.setRefreshing(true);
                                        // Starts the item download through ItemsSync.
                                        itemsSync.init();
                                        dialog.dismiss();
                                    }
                                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The swipe already started the spinner, so declining has
                                        // to stop it here.
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        dialog.dismiss();
                                    }
                                })
                                .build().show();
                    }
                }
        );

        // Assigned here for the view setup; setDataAdapter finds the same view again before
        // attaching the adapter.
        itemsListview = (ListView) rootView.findViewById(R.id.itemsListview);
    }

    /**
     * Restores weights 1.0 and 0 so the list container fills the width again once this fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!getResources().getBoolean(R.bool.is_phone)) {
            FrameLayout frame_container = (FrameLayout) getActivity().findViewById(R.id.frame_container);
            frame_container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            FrameLayout secondPane = (FrameLayout) getActivity().findViewById(R.id.second_pane);
            secondPane.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));

        }

        isDestroyed = true;

        return;
    }


    public void onPause() {
        super.onPause();
        return;
    }


    @Override
    public void OnItemClicked(Items item) {
        //go to detail
        goToDetail(item);
    }

    /**
     * Saved items are passed by their id; an item with a null id, such as one built in
     * BarcodeNotFoundCreateItem, is passed as id 0 plus its barcode. commit() writes
     * synchronously, so the values are stored before the detail fragment is placed. Phones replace
     * the list container under the back stack name "ItemFragment"; other layouts replace only the
     * second pane and keep the list visible.
     */
    private void goToDetail(Items item) {
        if (getResources().getBoolean(R.bool.is_phone)) {

            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if (item.getId()==null){
                prefs.putLong("item_id", 0);
                prefs.putString("barcode", item.getBarcode());
            } else {
                prefs.putLong("item_id", item.getId());
            }
            prefs.commit();
            // load new fragment or actiity
            Fragment fragment2 = new ItemDetailFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            // code indicates the id of the container where the fragment is to be placed
            fragmentTransaction2.replace(R.id.frame_container, fragment2);
            fragmentTransaction2.addToBackStack("ItemFragment");
            fragmentTransaction2.commit();





        } else {
            //detail on second_pane
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if (item.getId()==null){
                prefs.putLong("item_id", 0);
                prefs.putString("barcode", item.getBarcode());
            } else {
                prefs.putLong("item_id", item.getId());
            }
            prefs.commit();
            // load new fragment or actiity
            Fragment fragment2 = new ItemDetailFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            // code indicates the id of the container where the fragment is to be placed
            fragmentTransaction2.replace(R.id.second_pane, fragment2);
            fragmentTransaction2.addToBackStack(null);
            fragmentTransaction2.commit();
        }
    }


    /**
     * Opens an empty detail form: item_id 0 with no barcode. The container is chosen the same way
     * as in goToDetail.
     */
    protected void additem(){
        if (getResources().getBoolean(R.bool.is_phone)) {

            //item_id = 0 - new item
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            prefs.putLong("item_id", 0);
            prefs.commit();
            // load new fragment or actiity
            Fragment fragment2 = new ItemDetailFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            // code indicates the id of the container where the fragment is to be placed
            fragmentTransaction2.replace(R.id.frame_container, fragment2);
            fragmentTransaction2.addToBackStack("ItemFragment");
            fragmentTransaction2.commit();

        } else {

            // load new fragment or activity
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            prefs.putLong("item_id", 0);
            prefs.commit();
            // load new fragment or actiity
            Fragment fragment2 = new ItemDetailFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            // code indicates the id of the container where the fragment is to be placed
            fragmentTransaction2.replace(R.id.second_pane, fragment2);
            fragmentTransaction2.addToBackStack(null);
            fragmentTransaction2.commit();
        }
    }


    /**
     * Each sync callback stops the spinner started in onRefresh and shows a toast with the
     * outcome.
     */
    @Override
    public void welrarioSyncBackofficeIsOffline() {
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), getContext().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
    }

    /**
     * Progress updates are ignored on this screen.
     */
    @Override
    public void welrarioSyncProgress(String progress) {
    }

    @Override
    public void welrarioSyncSuccess() {
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), getContext().getString(R.string.DownloadComplete), Toast.LENGTH_LONG).show();
        // Reloads the first page so that downloaded rows appear.
        refresh();
    }


    @Override
    public void welrarioSyncFailure() {
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), getContext().getString(R.string.DownloadFailure), Toast.LENGTH_LONG).show();
    }



    /**
     * A Sunmi result carries a list of maps under "data", and the first entry's "VALUE" is taken
     * as the barcode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_SUNMI_SCAN) {
            Bundle bundle = intent.getExtras();
            ArrayList<HashMap<String, String>> mResultList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("data");
            HashMap<String, String> result = mResultList.get(0);
            getProductByScanner(result.get("VALUE"));
        }

        // parseActivityResult returns null for request codes that are not ZXing's own, so a Sunmi
        // result is not handled a second time here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {

            // No contents means the user left the scanner without a code.
            if(result.getContents() == null) {
                Log.i("MainActivity", "Cancelled from fragment");
            } else {

                try {
                    //if qr contains barcode
                    String scannerResult = result.getContents();
                    getProductByScanner(scannerResult);

                } catch (NullPointerException e) {
                    Log.i("barcode", "error on getProductByScanner"+e);
                }
            }
        }
    }

    /**
     * Looks up a single item by exact barcode. A match with a non-empty barcode opens its detail,
     * and no match opens the not-found dialog. A match on an empty barcode takes neither branch
     * and does nothing.
     */
    public void getProductByScanner(String barcode){

        Items item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();

        if (!barcode.toString().isEmpty() && item != null) {
             goToDetail(item);
        } else if (item == null) {
            barcodeNotFoundDialog.init(barcode);
            barcodeNotFoundDialog.show(false);
        }
        return;
    }

    /**
     * Queries again, so a barcode that matches an item by now opens that item. Otherwise an
     * unsaved item with null id carries the barcode into goToDetail, which stores item_id 0 and
     * the barcode.
     */
    @Override
    public void BarcodeNotFoundCreateItem(String barcode) {

        Items item = new Select().from(Items.class).where("barcode = ?", barcode.toString()).executeSingle();
        if (item == null) {
            item = new Items(); // empty item
            item.setBarcode(barcode);
            goToDetail(item);
        } else {
            goToDetail(item);
        }
    }


    /**
     * The remaining callbacks come from the listener interfaces this fragment implements; the item
     * list takes no action on them.
     */
    @Override
    public void BarcodeCheck(String scannerResult) {

    }

    @Override
    public void FinishOrder(Object data) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void OrderPrinted(Orders orderData, int itemCount, String fileName) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void FinishTransaction(Object iciData) {

    }


    /**
     * The invoice cancellation result is also ignored here.
     */
    @Override
    public void CancalInvoice(boolean invoiceStornoResult) {

    }

    /**
     * A transaction that was not sent causes no change to the list.
     */
    @Override
    public void TransactionNotSend(Object iciData, String message) {

    }

}
