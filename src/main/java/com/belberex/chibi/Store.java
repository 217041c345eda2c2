/*
 * Runs the store screen, which lists character packs, handles in-app purchase and restore results,
 * and starts pack downloads. onCreate loads or creates a device key in the "settings" preferences,
 * registers for push messages, sizes the list items and builds the layout. It then publishes the
 * activity as AppSettings.store and fills the shared AppSettings character collections by calling
 * initDataRoot, loadCharacters and loadPositions in that order. After that it starts a manifest
 * fetch task. Purchase and restore results come back through onActivityResult, and both use
 * markPurchased to move a two-character group from charsBuy to the front of charsOrded.
 */
package com.belberex.chibi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.google.android.gcm.GCMRegistrar;
import com.ijsbrandslob.appirater.Appirater;
import com.belberex.chibi.core.DbManager;
import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.model.PositionsCoords;
import com.belberex.chibi.util.PacksUtils;
import com.qwerjk.better_text.MagicTextView;
import com.zenrodor.MyLog;
import com.zenrodor.fb.FBMain;
import com.zenrodor.inapps.InAppsOperation;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Store extends Activity {

  LayoutInflater layoutInflater;

  public Appirater     appiRater;

  ListView           gridView;
  /**
   * Item sizes are derived from the screen height in onCreate, and scale is itemHeight relative to
   * a 300 pixel reference.
   */
  int                itemWidth;

  int                itemHeight;

  /**
   * These three maps are keyed by group name; startDownload fills the first two using only the
   * first character's group.
   */
  HashMap<String, String> downloading       = new HashMap<String, String>();
  HashMap<String, String> downloadProgress  = new HashMap<String, String>();
  HashMap<String, TextView> progressTexts    = new HashMap<String, TextView>();

  /**
   * prevBuying and nextBuying are read only when a purchase fails, to clear their isBuying flags
   * before both are reset to null.
   */
  ChibiCharacter          prevBuying = null;
  ChibiCharacter          nextBuying = null;
  ProgressBar             restoreProgress;
  float                   scale;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FBMain.initImageLoader(this);
    EasyTracker.getInstance().setContext(this);
    Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

    SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    // A missing key means this is the first run, so a key is generated and isFix is written as
    // false, which makes loadCharacters run its one-time reset.
    if (settings.getString("key", null) == null) {
      TelephonyManager tel = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

      String deviceId = (tel != null && tel.getDeviceId() != null) ? tel.getDeviceId() : null;

      // The Android id is only used when a telephony device id exists
      String phoneName = "empty";

      if (deviceId != null) {
        phoneName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (phoneName == null) phoneName = "empty";
      }

      MiscUtils.generateKey(phoneName.getBytes());
      
      // The key is stored as Arrays.toString output so the else branch below can parse it back
      // into bytes on later launches.
      editor.putString("key", Arrays.toString(MiscUtils.mailFinger));
      editor.putBoolean("isFix", false);
      editor.commit();
      
    } else {
      String keyStr = settings.getString("key", null);
      
      if (keyStr != null) {
        // Parse the "[1, 2, 3]" form written by Arrays.toString
        String[] keysStrSplit = keyStr.substring(1, keyStr.length()- 1).split(", ");
        byte[] keyBytes = new byte[keysStrSplit.length];
        
        for (int i=0, j=keysStrSplit.length; i<j; i++)
          keyBytes[i] = Byte.parseByte(keysStrSplit[i]);
        
        MiscUtils.mailFinger = keyBytes;   
      } else {
        MiscUtils.mailFinger = null;
      }
      
    }

    // On Kindle there is no push registration and appiRater stays null, so onStart and onResume
    // check the same flag before using it.
    if (!AppSettings.isKindle) {
      // Any exception from checkDevice or checkManifest skips registration without stopping
      // onCreate.
      try {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        
        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        if (regId.equals("")) {
          GCMRegistrar.register(this, AppSettings.GCMSenderID);
        } else {
          MyLog.d("CHIBIMACHINE", "Already registered");
        }
      } catch (Exception ex) {}
      
      
      appiRater = new Appirater(this);
    }

    // Integer math truncates: a 1280 high screen gives itemHeight 300, itemWidth 146 and scale
    // 1.0, while an 800 high screen gives 187, 91 and about 0.62.
    itemHeight = AppSettings.screenHeight * 300 / 1280;
    itemWidth = itemHeight * 144 / 294;

    scale = (float) itemHeight / 300f;

    InAppsOperation.bky = "YOUR_BILLING_PUBLIC_KEY";

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    setContentView(AppSettings.getIDLayout("store"));

    findViewById(AppSettings.getID("background")).setLayoutParams(AppSettings.backLayout);
    
    restoreProgress = (ProgressBar) findViewById(AppSettings.getID("restore_load"));
    
    ImageView btRestore = (ImageView) findViewById(AppSettings.getID("bt_restore"));
    btRestore.setOnClickListener(new RestoreClickListener(this));

    final MagicTextView title = (MagicTextView) findViewById(AppSettings.getID("title"));
    title.setTypeface(AppSettings.fontVolk);
    title.setStroke(5f, Color.WHITE, Paint.Join.ROUND, 1f);

    gridView = (ListView) findViewById(AppSettings.getID("gridview"));
    gridView.setAdapter(new StoreAdapter(this));

    layoutInflater = LayoutInflater.from(this);

    // The database is created only once and then shared through AppSettings, because
    // loadCharacters and the restore path both read it.
    if (AppSettings.db == null)
      AppSettings.db = new DbManager(getApplicationContext(), "chibisV1.db", null, 2);

    AppSettings.store = this;

    // initDataRoot sets AppSettings.dataRoot first, then loadCharacters fills charsOrded, which
    // loadPositions iterates, so this order has to stay.
    initDataRoot();
    loadCharacters();
    loadPositions();

    final ManifestFetchTask manifestFetchTask = new ManifestFetchTask(this);
    manifestFetchTask.execute(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    if (!AppSettings.isKindle) {
      try {
        GCMRegistrar.onDestroy(getApplicationContext());
      } catch (IllegalArgumentException ex) {
        MyLog.d("CHIBIMACHINE", "GCM IllegalArgumentException");
      }
    }
    
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    if (!AppSettings.isKindle)
      appiRater.appLaunched(false);
    
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    if (!AppSettings.isKindle)
      appiRater.appEnteredForeground(true);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only successful results are handled, and both branches expect the intent to carry a
    // serialized InAppsOperation under "inappobj".
    if (resultCode == RESULT_OK) {

      switch (requestCode) {
        case 4496:
          InAppsOperation op = (InAppsOperation) intent.getSerializableExtra("inappobj");

          if (op.isOk) {
            // The group is the text after the last dot of the first SKU, so "x.y.gold" gives
            // "gold".
            String group = op.skus.get(0).substring(op.skus.get(0).lastIndexOf(".") + 1);
            
            EasyTracker.getTracker().sendEvent("Buy Chibi", "Success", group, 1L);
            
            // The transaction values are in micros, so 990000 records 0.99 of the currency unit.
            Transaction trans = new Transaction.Builder(String.valueOf(System.currentTimeMillis()), 990000L)
              .setAffiliation("In-App Store")
              .setTotalTaxInMicros(0L)
              .setShippingCostInMicros(0L)
              .build();
      
            trans.addItem(new Transaction.Item.Builder(op.skus.get(0), group, 990000L, 1L).setProductCategory("Category").build());
            
            EasyTracker.getInstance().setContext(this);
            EasyTracker.getTracker().sendTransaction(trans);
            EasyTracker.getInstance().dispatch();

            ChibiCharacter ch1 = null;
            ChibiCharacter ch2 = null;

            // This loop takes the first two characters in charsBuy whose groupName matches the
            // group.
            for (ChibiCharacter ch : AppSettings.charsBuy) {
              if (ch.groupName.equals(group)) {
                if (ch1 == null)
                  ch1 = ch;
                else {
                  ch2 = ch;
                  break;
                }
              }
            }

            ch1.isBuying = false;
            ch2.isBuying = false;

            markPurchased(ch1, ch2);
            startDownload(ch1, ch2);

          } else {
            EasyTracker.getTracker().sendEvent("Buy Chibi", "No Success", prevBuying != null ? prevBuying.groupName : null, 1L);
            
            if (prevBuying != null)
              prevBuying.isBuying = false;

            if (nextBuying != null)
              nextBuying.isBuying = false;

            // Any still-unbought character whose group ends the SKU after a dot also has its
            // isBuying flag cleared, which covers the case where prevBuying was never set.
            for (ChibiCharacter ch : AppSettings.charsBuy)
              if (op.skus.get(0).endsWith("." + ch.groupName))
                ch.isBuying = false;

            runOnUiThread(new PurchaseFailRefresh(this));

            prevBuying = null;
            nextBuying = null;
          }
          break;

        case 8848:
          
          // The restore spinner is hidden as soon as a result arrives, whether it succeeded or
          // not.
          restoreProgress.setVisibility(View.GONE);
          
          InAppsOperation opr = (InAppsOperation) intent.getSerializableExtra("inappobj");
          if (opr.isOk) {
            EasyTracker.getTracker().sendEvent("Restore", "Success", "Yes", 1L);
            
            AlertDialog.Builder builderRes = new AlertDialog.Builder(this);
      
            builderRes.setMessage(getResources().getString(AppSettings.getIDString("STR_RESTORE_OK")))
            .setTitle(getResources().getString(AppSettings.getIDString("STR_RESTORE_OK_TITLE")))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(AppSettings.getIDString("STR_OK")), new RestoreOkListener(this));
            
            if (!isFinishing())
              builderRes.create().show();
            
            
            for (String s : opr.skus) {
              MyLog.d(MyLog.logName, s);
      
              final String group = s.substring(s.lastIndexOf(".") + 1);
              final ArrayList<ChibiCharacter> aux = AppSettings.db.getChibisByGroup(group);
              // A group is marked only when the database holds exactly two characters for it and
              // the first is unpurchased. The in-memory objects are taken from
              // AppSettings.characters by name so that markPurchased removes the same instances
              // held in charsBuy.
              if (aux.size() == 2 && aux.get(0).purchase == 0)
                markPurchased(AppSettings.characters.get(aux.get(0).name), AppSettings.characters.get(aux.get(1).name));
            }
            
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();            
            
          } else {
            
            EasyTracker.getTracker().sendEvent("Restore", "Success", "No", 1L);
            
            AlertDialog.Builder builderRes = new AlertDialog.Builder(this);
      
            builderRes.setMessage(getResources().getString(AppSettings.getIDString("STR_RESTORE_FAIL")))
            .setTitle(getResources().getString(AppSettings.getIDString("STR_RESTORE_FAIL_TITLE")))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(AppSettings.getIDString("STR_OK")), new RestoreFailOkListener(this));
            
            if (!isFinishing())
              builderRes.create().show();
          }
          break;
      }
    }
  }

  private void initDataRoot() {
    // File.mkdir creates only the last path segment, so each level is created in turn. When
    // external storage is not mounted, the app's internal files directory is used instead.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    	String pkg = "Android/data/"+getPackageName(); 
    	// pkg/
      File userDir = new File(Environment.getExternalStorageDirectory(), pkg);
      if (!userDir.exists()) userDir.mkdir();
      // pkg/files/
      userDir = new File(Environment.getExternalStorageDirectory(), pkg+"/files");
      if (!userDir.exists()) userDir.mkdir();
      // pkg/files/.chibimachine
      userDir = new File(Environment.getExternalStorageDirectory(), pkg+"/files/.chibimachine");
      if (!userDir.exists()) userDir.mkdir();
      
      AppSettings.dataRoot = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files/.chibimachine/");
    } else {
      AppSettings.dataRoot = getFilesDir();
    }
  }

  final void loadCharacters() {
    // All three shared collections are cleared first, so repeated calls rebuild them instead of
    // appending duplicates.
    AppSettings.charsBuy.clear();
    AppSettings.charsOrded.clear();
    AppSettings.characters.clear();

    final ArrayList<ChibiCharacter> list = AppSettings.db.getOrdedBuyChibis();
    
    
    final SharedPreferences settings = this.getSharedPreferences("settings", MODE_PRIVATE);
    final SharedPreferences.Editor editor = settings.edit();
    
    // The reset runs over the bought characters only once per key creation, because isFix is then
    // saved as true.
    if (!settings.getBoolean("isFix", false)) {
      
      for (ChibiCharacter ch : list)
        PacksUtils.resetChibi(ch.version, ch.name);
      
      editor.putBoolean("isFix", true);
      editor.commit();
    }
    
    

    // Bought characters go into charsOrded and unbought ones into charsBuy, and both kinds are
    // indexed by name in characters.
    for (ChibiCharacter ch : list) {
      AppSettings.characters.put(ch.name, ch);
      AppSettings.charsOrded.add(ch);
    }

    final ArrayList<ChibiCharacter> listNotBuy = AppSettings.db.getOrdedChibis();
    for (ChibiCharacter ch : listNotBuy) {
      AppSettings.characters.put(ch.name, ch);
      AppSettings.charsBuy.add(ch);
    }

  }

  final void loadPositions() {
    // Each bought character gets its layers from its XML file and its box and positions from
    // positions.json. findValue searches the JSON tree at any depth for the first matching field.
    for (ChibiCharacter ch : AppSettings.charsOrded) {
      ch.layers = PacksUtils.getCharacterLayers(ch.version, ch.name, ch.name + ".xml");

      ch.positions = new ArrayList<PositionsCoords>();

      final String jsonStr = PacksUtils.getCharacterPositionJSON(ch.version, ch.name, "positions.json");

      try {
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode node = mapper.readTree(jsonStr);

        ch.boxX = node.findValue("boxX").asInt();
        ch.boxY = node.findValue("boxY").asInt();

        final JsonNode positionsNode = node.get("positions");

        for (int i = 0, j = positionsNode.size(); i < j; i++) {
          final JsonNode n = positionsNode.get(i);
          final PositionsCoords pos = new PositionsCoords();

          pos.posX = n.findValue("posX").asInt();
          pos.posY = n.findValue("posY").asInt();
          pos.angle = (float) n.findValue("angle").asDouble();

          ch.positions.add(pos);
        }

      } catch (IOException e) {}
    }
  }

  /**
   * The database flags and the in-memory purchase field are updated together, so the list and the
   * stored state agree.
   */
  private void markPurchased(final ChibiCharacter ch1, final ChibiCharacter ch2) {
    AppSettings.db.setChibiIsBuy(ch1.name);
    AppSettings.db.setChibiIsBuy(ch2.name);

    AppSettings.charsBuy.remove(ch1);
    AppSettings.charsBuy.remove(ch2);

    ch1.purchase = 1;
    ch2.purchase = 1;

    // Both inserts are at index 0, so the second one ends up first. When ch1.order is 1, the list
    // becomes ch1, ch2 at the front; otherwise it becomes ch2, ch1.
    if (ch1.order == 1) {
      AppSettings.charsOrded.add(0, ch2);
      AppSettings.charsOrded.add(0, ch1);
    } else {
      AppSettings.charsOrded.add(0, ch1);
      AppSettings.charsOrded.add(0, ch2);
    }
  }

  final void startDownload(final ChibiCharacter ch1, final ChibiCharacter ch2) {
    
    EasyTracker.getTracker().sendEvent("Download Chibi Zip", "Request", ch1.groupName, 1L);
    
    // Progress starts at "0%" under the first character's group, and both characters are flagged
    // as downloading before the list refreshes on the UI thread.
    downloading.put(ch1.groupName, ch1.groupName);
    downloadProgress.put(ch1.groupName, "0%");

    ch1.isDownloading = true;
    ch2.isDownloading = true;

    runOnUiThread(new DownloadStartRefresh(this));

    ChibiDownloadTask chibiDownloadTask = new ChibiDownloadTask(this);

    // From Honeycomb on, AsyncTask.execute runs tasks one at a time. Passing THREAD_POOL_EXECUTOR
    // lets several pack downloads run in parallel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      chibiDownloadTask.executeOnExecutor(ChibiDownloadTask.THREAD_POOL_EXECUTOR, ch1, ch2);
    else
      chibiDownloadTask.execute(ch1, ch2);
    
         
  }

}
