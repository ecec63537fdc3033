/*
 * Robolectric tests of MainActivity, its drawer, the settings screens and the update service;
 * setUp signs in the seed user against the local test server before each test. A test starts an
 * activity, clicks or posts an EventBus message, waits with TestEnv.waitUntil for the asynchronous
 * result, then checks the next started intent, a shown dialog, SPUtils values or the server's rows
 * and objects. The members, started and updateDialog helpers hold the waiting and the searching.
 * Some tests write SPUtils keys or AppConfig push fields before starting an activity.
 */
package com.landatro.mobilemrb.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.launcher.ui.LoginActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.others.ui.SettingActivity;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import cz.msebera.android.httpclient.entity.StringEntity;
import standin.StandInServer;

/** The main screen, its drawer and the settings screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private StandInServer server;
    private User user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        // signIn returns the signed-in User; its id is used to find the user's server row and push
        // alias.
        user = TestEnv.signIn();
    }

    private JSONObject serverUser() {
        // Reads the user's row anew on each call, so a wait built on it sees updates the app
        // makes.
        return server.state().find("users", "userId", user.getUserId());
    }

    private static ListView members(MainActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.lv_member);
        // Waits for exactly four entries; otherMember and the tests that read the list rely on it
        // being loaded.
        TestEnv.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        return lv;
    }

    private static int otherMember(ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Attention a = (Attention) lv.getAdapter().getItem(i);
            // Returns the first position whose Attention has a showFlag other than 1, skipping
            // null items, and fails when there is none.
            if (a != null && a.getShowFlag() != 1) return i;
        }
        throw new AssertionError("no other member");
    }

    /** As the splash, the unlock screens and the login start it: with a (possibly empty) bundle. */
    private static Intent main() {
        // putExtras with an empty Bundle makes getExtras return a non-null bundle with nothing in
        // it.
        return new Intent(MainApplication.getContext(), MainActivity.class).putExtras(new android.os.Bundle());
    }

    private static Intent started(Activity a) {
        // Peeking does not consume the intent, so the wait can poll until one is queued;
        // getNextStartedActivity then takes it.
        TestEnv.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void ticketCheckThenSwitchMemberFromTheDrawer() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        ListView lv = members(a);
        int pos = otherMember(lv);
        String pid = ((Attention) lv.getAdapter().getItem(pos)).getPid();
        // The switch has to reach the server's currentPid and then MainApplication's current pid;
        // each is waited on separately.
        lv.performItemClick(null, pos, pos);
        TestEnv.waitUntil(() -> pid.equals(serverUser().getString("currentPid")));
        TestEnv.waitUntil(() -> pid.equals(MainApplication.getCurrentPid()));
    }

    @Test
    public void ticketCheckBindsThePushAliasOnGeTuiOrHms() throws Exception {
        com.igexin.sdk.PushManager geTui = com.igexin.sdk.PushManager.getInstance();
        // The alias is unbound first so that the wait can only pass once the launch binds it
        // again; PushManager's private alias field is read by reflection.
        geTui.unBindAlias(MainApplication.getContext(), user.getUserId(), true);
        java.lang.reflect.Field alias = com.igexin.sdk.PushManager.class.getDeclaredField("alias");
        alias.setAccessible(true);
        Robolectric.buildActivity(MainActivity.class, main()).setup();
        TestEnv.waitUntil(() -> {
            try {
                return user.getUserId().equals(alias.get(geTui));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        String plat = com.landatro.mobilemrb.common.AppConfig.pushPlatType;
        // The second launch uses platform type "4" and a device token, and the server must then
        // hold the user id under pushTags at that token's "/alias" key. The finally block restores
        // the platform type and empties the token even if the wait fails.
        com.landatro.mobilemrb.common.AppConfig.pushPlatType = "4";
        com.landatro.mobilemrb.common.AppConfig.pushDeviceToken = "HMS-TOKEN-1";
        try {
            Robolectric.buildActivity(MainActivity.class, main()).setup();
            TestEnv.waitUntil(() -> user.getUserId().equals(server.state().object("pushTags").getString("HMS-TOKEN-1/alias")));
        } finally {
            com.landatro.mobilemrb.common.AppConfig.pushPlatType = plat;
            com.landatro.mobilemrb.common.AppConfig.pushDeviceToken = "";
        }
    }

    @Test
    public void invalidTicketAsksToLogInAgain() {
        // The server does not know this ticket, so the launch ends in an AlertDialog whose
        // positive button starts LoginActivity.
        SPUtils.put(MainApplication.getContext(), "ticket", "bogus");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void loginOnAnotherDeviceForcesLogout() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        ListView lv = members(a);
        // The seed user logs in again under another device code through HttpHelper, and the
        // success callback sets the flag. A drawer click made after that login has to bring up the
        // dialog that leads to LoginActivity.
        JSONObject login = new JSONObject();
        login.put("mobile", TestEnv.SEED_MOBILE);
        login.put("password", MD5Generator.MD5(TestEnv.SEED_PASSWORD));
        login.put("deviceCode", "another-device");
        login.put("deviceId", "another-device");
        AtomicBoolean done = new AtomicBoolean();
        // The regex drops the ticket argument and its value, so "...?a=1&ticket=XYZ&b=2" becomes
        // "...?a=1&b=2" and the login carries no ticket.
        HttpHelper.post(a, UrlWrapper.getRequestUrl("/app/user/login##1.3.2##", new String[0], new String[0]).replaceAll("&ticket=[^&]*", ""),
                new StringEntity(login.toJSONString(), Constant.URIEncoding), "application/json", new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        done.set(true);
                    }
                });
        TestEnv.waitUntil(done::get);
        int pos = otherMember(lv);
        lv.performItemClick(null, pos, pos);
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
    }

    /** The green of the picture an ImageView shows (the seed's avatar is #4a90d9, the new one #3366cc). */
    private static int green(android.widget.ImageView v) {
        android.graphics.drawable.Drawable d = v.getDrawable();
        // Reads the green of pixel (1, 1), and returns -1 when no bitmap is shown. The seed avatar
        // has green 0x90, above 0x80; the new one has 0x66, below it.
        return d instanceof android.graphics.drawable.BitmapDrawable
                ? android.graphics.Color.green(((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(1, 1)) : -1;
    }

    @Test
    public void avatarFromCropIsUploadedAndShownInTheDrawerAndSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        android.widget.ImageView drawerIcon = (android.widget.ImageView) main.findViewById(R.id.iv_userIcon);
        // the picture may come before the ticket check that sets the drawer's listeners
        TestEnv.waitUntil(() -> green(drawerIcon) > 0x80 && drawerIcon.hasOnClickListeners());
        // Tapping the drawer icon opens settings, which is built from the started intent.
        drawerIcon.performClick();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, started(main)).setup().get();
        a.findViewById(R.id.rl_userIcon).performClick();
        // Idling the main looper runs the tap's queued work before the photoSelectPopup field is
        // read by reflection.
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field popup = SettingActivity.class.getDeclaredField("photoSelectPopup");
        popup.setAccessible(true);
        ((android.widget.PopupWindow) popup.get(a)).getContentView().findViewById(R.id.tv_photo).performClick();
        Intent crop = started(a);
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The file is filled with 0xff3366cc; with a green of 0x66 it stays below 0x80 even after
        // JPEG compression at quality 90.
        File png = new File(a.getCacheDir(), "crop.jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
        // On setup the crop screen starts an ACTION_PICK request. Answering it with the file's Uri
        // makes it finish with RESULT_OK, and its result is handed to settings to upload.
        Intent gallery = shadowOf(cropper).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(cropper).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        TestEnv.waitUntil(() -> green(drawerIcon) < 0x80);
        // A fresh settings screen must show the new avatar too, not only the drawer that was
        // already open.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(green((android.widget.ImageView) again.findViewById(R.id.iv_userIcon)) < 0x80);
    }

    @Test
    public void loginNameChangedFromSettingsIsShownWhenSettingsOpenAgain() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_userName).performClick();
        Intent rename = started(a);
        // The rename screen is built from settings' started intent; tapping the title bar's right
        // button submits the new name, and the test waits for the screen to finish.
        com.landatro.mobilemrb.others.ui.AlterUsernameActivity r = Robolectric.buildActivity(
                com.landatro.mobilemrb.others.ui.AlterUsernameActivity.class, rename).setup().get();
        ((android.widget.EditText) r.findViewById(R.id.et_username)).setText("renamed1");
        ((com.landatro.mobilemrb.common.view.TitleBarView) r.findViewById(R.id.title_bar)).getBtnRight().performClick();
        TestEnv.waitUntil(r::isFinishing);
        // Settings receives the rename screen's own result code and intent, then a new settings
        // instance must read back the new name.
        shadowOf(a).receiveResult(rename, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("renamed1", ((android.widget.TextView) again.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void logOutClearsTheTicketEndsTheSessionAndOpensLogin() {
        // The ticket is captured before logging out. Afterwards the stored ticket is empty,
        // settings is finishing and the server's tickets map loses that key.
        String ticket = (String) SPUtils.get(MainApplication.getContext(), "ticket", "");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("", SPUtils.get(a, "ticket", ""));
        assertTrue(a.isFinishing());
        TestEnv.waitUntil(() -> !server.state().tickets.containsKey(ticket));
    }

    @Test
    public void helpPageFromSettingsAboutUsLoadsTheInstructionPage() {
        // The url is built on the test server's port and stored under Constant.INSTRUCTION; the
        // help page's WebView must then load exactly that url.
        String url = "http://127.0.0.1:" + server.port() + "/webapp/page/instruction";
        SPUtils.put(MainApplication.getContext(), Constant.INSTRUCTION, url); // as the splash keeps get_url's answer
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_aboutUs).performClick();
        Activity about = Robolectric.buildActivity(com.landatro.mobilemrb.others.ui.AboutUsActivity.class, started(a)).setup().get();
        about.findViewById(R.id.rl_function).performClick();
        Activity help = Robolectric.buildActivity(com.landatro.mobilemrb.others.ui.HtmlActivity.class, started(about)).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_h5)).getLastLoadedUrl());
    }

    @Test
    public void sharingAReportByMailIsRecordedOnTheServer() {
        // SHARE_PAGE is set before launch. EventBusMessage 14 carries a JSON body with sharePlat
        // "mail" and the report parameters.
        SPUtils.put(MainApplication.getContext(), Constant.SHARE_PAGE, "http://127.0.0.1/webapp/page/share_page");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        members(a);
        JSONObject parms = new JSONObject();
        parms.put("existFlag", 1);
        parms.put("docId", "DOC-SHARE-1");
        parms.put("reportType", "1");
        parms.put("hospitalNo", "H1");
        parms.put("resourceFlag", 1);
        parms.put("fileType", "jpg");
        parms.put("docRowkey", "R1");
        parms.put("dataResource", 1);
        JSONObject json = new JSONObject();
        json.put("sharePlat", "mail");
        json.put("addShareReportParms", parms);
        com.landatro.mobilemrb.common.EventBusMessage m = new com.landatro.mobilemrb.common.EventBusMessage(14);
        m.setJsonData(json.toJSONString());
        org.greenrobot.eventbus.EventBus.getDefault().post(m);
        // The mail share starts an ACTION_SENDTO intent, and the server must record a "shares" row
        // for DOC-SHARE-1 with sharePlat "4" and a shareUrl starting with the share page followed
        // by "?parameter=".
        Intent mail = started(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        TestEnv.waitUntil(() -> {
            for (JSONObject o : server.state().rows("shares")) {
                if ("DOC-SHARE-1".equals(o.getString("docId")) && "4".equals(o.getString("sharePlat"))
                        && o.getString("shareUrl").startsWith("http://127.0.0.1/webapp/page/share_page?parameter=")) return true;
            }
            return false;
        });
    }

    @Test
    public void newerVersionOffersTheUpdateDownload() {
        // The server's version object is given versionName 1.4.0; the dialog searched for is
        // titled with update_title, a space and that version.
        server.state().object("version").put("versionName", "1.4.0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        String title = a.getString(R.string.update_title) + " 1.4.0";
        TestEnv.waitUntil(() -> updateDialog(title) != null);
        updateDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's queued work, so the started service is queued before
        // it is read.
        ShadowLooper.idleMainLooper();
        Intent update = shadowOf(a.getApplication()).getNextStartedService();
        // Started services are taken in order until the update service is found; the others are
        // skipped.
        while (update != null && !com.landatro.mobilemrb.common.service.UpdateVersionService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(a.getApplication()).getNextStartedService();
        }
        assertTrue(update.getStringExtra("url").endsWith("/app/system/download_apk?name=mobilemrb-1.3.9.apk"));
    }

    @Test
    public void updateServiceDownloadsTheApkAndRefusesOneNotSignedAsThisApp() {
        android.app.Application app = (android.app.Application) MainApplication.getContext();
        // External storage is reported as mounted before the service runs; the service is created
        // and started directly, without an activity.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String url = com.landatro.mobilemrb.common.UrlUtils.getServerUrl() + "/app/system/download_apk?name="
                + server.state().object("version").getString("apk");
        Intent in = new Intent(app, com.landatro.mobilemrb.common.service.UpdateVersionService.class)
                .putExtra("titleId", R.string.app_name).putExtra("url", url);
        Robolectric.buildService(com.landatro.mobilemrb.common.service.UpdateVersionService.class, in).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowNotificationManager nm = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // The wait ends on notification 0's ticker text, and the apk file must already have a
        // length above zero, so the download itself was written.
        TestEnv.waitUntil(() -> nm.getNotification(0) != null && "下载失败".equals(String.valueOf(nm.getNotification(0).tickerText)));
        File apk = new File(com.landatro.mobilemrb.common.AppConfig.getDownApkPath(), app.getString(R.string.app_name) + ".apk");
        assertTrue(apk.length() > 0);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        members(a);
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.rv_setting);
        // A layout 560 wide and up to 400 high gives the first five positions view holders to
        // click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 560, 400);
        // Position i of the grid must start the activity named at index i; null at index 1 marks
        // the feedback entry, which is checked by its toast instead.
        String[] screens = {"others.ui.MemberManageActivity", null, "others.ui.ShareManageActivity",
                "others.ui.SecuritySettingActivity", "others.ui.SettingActivity"};
        for (int i = 0; i < screens.length; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_rootView).performClick();
            if (screens[i] != null) {
                assertEquals("com.landatro.mobilemrb." + screens[i], started(a).getComponent().getClassName());
            } else { // feedback: the stand-in of the feedback SDK answers with its toast
                assertEquals("Feedback service is not available here", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
        a.findViewById(R.id.fl_shareApp).performClick();
        assertEquals(com.landatro.mobilemrb.others.ui.ShareAppActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void settingsOpenThePublicDataPageAndClearTheCache() throws Exception {
        // The public data url is stored before settings opens; its page must open HtmlActivity
        // with urlType 14.
        SPUtils.put(MainApplication.getContext(), Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, "http://127.0.0.1/webapp/page/public_data_choose_hospital");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_publicDataType).performClick();
        Intent page = started(a);
        assertEquals(com.landatro.mobilemrb.others.ui.HtmlActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(14, page.getIntExtra("urlType", 0));
        // A 2048-byte file is written to the cache directory; clearing the cache must show the
        // done toast and delete it.
        File cached = new File(a.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        a.findViewById(R.id.rl_clearCache).performClick();
        assertEquals("清理完成", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    private static android.app.AlertDialog updateDialog(String title) {
        // Returns the first showing platform AlertDialog with this title, or null; waitUntil calls
        // it repeatedly until the dialog appears.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) return (android.app.AlertDialog) d;
        }
        return null;
    }
}
