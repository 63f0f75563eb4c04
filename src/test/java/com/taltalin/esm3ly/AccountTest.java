/*
 * Robolectric tests that drive the account flows through the real activities: login, sign-up,
 * profile editing, forgotten account, mobile activation, Facebook and Twitter sign-in, logout and
 * the drawer photo. Each test clicks and types through AppRun's helpers and waits with app.until
 * for the next activity, dialog or condition. It then checks AppUser, the default preferences and
 * the drawer header. setUp clears the signed-in state before every test, and tearDown closes what
 * app opened. The helpers at the end create or fetch accounts directly through the login manager,
 * answer the photo chooser through a test content provider, and confirm and dismiss expected
 * dialogs.
 */
package com.taltalin.esm3ly;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taltalin.esm3ly.app.categoriesScreen.Category;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.managers.LoginManagerProvider;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookLoginCallback;
import com.taltalin.lzeezamoduleflux.core.managers.facebook.FacebookUser;
import com.taltalin.lzeezamoduleflux.core.models.AppUser;
import com.taltalin.lzeezamoduleflux.core.models.Gender;
import com.taltalin.lzeezamoduleflux.core.models.User;
import com.taltalin.lzeezamoduleflux.core.models.UserType;
import com.taltalin.lzeezamoduleflux.forgetAccountScreen.ForgetAccountActivity;
import com.taltalin.lzeezamoduleflux.loginScreen.LoginActivity;
import com.taltalin.lzeezamoduleflux.mobileActivationScreen.MobileActivationActivity;
import com.taltalin.lzeezamoduleflux.signUpScreen.SignUpActivity;
import com.taltalin.lzeezamoduleflux.utils.AppPreferences;
import com.taltalin.lzeezamoduleflux.welcomeScreen.FinishInstructionsActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static com.taltalin.esm3ly.AppRun.click;
import static com.taltalin.esm3ly.AppRun.header;
import static com.taltalin.esm3ly.AppRun.text;
import static com.taltalin.esm3ly.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each from the screen a user starts it on, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The application context shared by the preference reads and writes and by the SDK field reset
     * in setUp.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppRun app = new AppRun();
    private String server;

    @Before
    public void setUp() {
        // Its return value is the base of every picture URL the tests compare, as server +
        // "/pictures/" + user id + ".png".
        server = AppRun.startServer();
        // The SDK keeps the first test's application; AppUser.logOut writes IsLoginUser through it.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", ctx);
        // Clearing the Facebook token and logging the app user out means no test starts signed in,
        // whatever the previous test left behind.
        AccessToken.setCurrentAccessToken(null);
        AppUser.logOut();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the activities app opened are closed
        // before the next setUp.
        app.closeAll();
    }

    @Test
    public void loginFromDrawerHeader() {
        MainActivity main = app.start(MainActivity.class, null);
        header(main).findViewById(R.id.loginTextView).performClick();
        LoginActivity login = app.until(LoginActivity.class);
        click(login, R.id.loginButton);
        expectDialog(R.string.you_must_enter_the_username);
        type(login, R.id.usernameEditText, "demouser");
        click(login, R.id.loginButton);
        expectDialog(R.string.you_must_enter_the_password);
        type(login, R.id.passwordEditText, "wrong");
        click(login, R.id.loginButton);
        expectDialog(R.string.username_or_password_is_wrong);
        type(login, R.id.passwordEditText, "demo1234");
        click(login, R.id.loginButton);
        app.until(MainActivity.class);
        assertEquals("demo@podcasts.example", AppUser.getCurrentUser().getEmail());
        // The login sets the IsLoginUser flag that the logout test later expects to be cleared.
        assertTrue(AppPreferences.getBoolean(ctx, "IsLoginUser"));
        assertEquals(ctx.getString(R.string.welcome_small) + " demouser", text(header(main), R.id.loginTextView));
        // The header switches to its signed-in layout, showing logout and hiding register.
        assertEquals(View.VISIBLE, header(main).findViewById(R.id.logoutButton).getVisibility());
        assertEquals(View.GONE, header(main).findViewById(R.id.registerTextView).getVisibility());
    }

    @Test
    public void loginWithoutConnectionShowsNoInternet() {
        LoginActivity login = app.start(LoginActivity.class, null);
        // The network is removed after the screen starts but before the click, so the check
        // happens at submit time. InternetConnectionUtils reports no connection when the active
        // NetworkInfo is null.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.usernameEditText, "demouser");
        type(login, R.id.passwordEditText, "demo1234");
        click(login, R.id.loginButton);
        expectDialog(R.string.no_internet_connection);
        assertNull(AppUser.getCurrentUser());
    }

    @Test
    public void signUpFromDrawerHeaderWithCameraPhotoDateAndGender() throws Exception {
        MainActivity main = app.start(MainActivity.class, null);
        header(main).findViewById(R.id.registerTextView).performClick();
        SignUpActivity signUp = app.until(SignUpActivity.class);
        // A fresh name per run keeps the sign-up from hitting the server's taken-username check on
        // reruns.
        String name = unique("new");
        type(signUp, R.id.usernameEditText, "abcd");
        click(signUp, R.id.registerButton);
        expectDialog(ctx.getString(R.string.you_must_enter_the) + ctx.getString(R.string.username));
        type(signUp, R.id.usernameEditText, name);
        type(signUp, R.id.emailEditText, "not-an-email");
        click(signUp, R.id.registerButton);
        expectDialog(ctx.getString(R.string.you_must_enter_the) + ctx.getString(R.string.email));
        type(signUp, R.id.emailEditText, name + "@mail.com");
        click(signUp, R.id.registerButton);
        expectDialog(ctx.getString(R.string.you_must_enter_the) + ctx.getString(R.string.password));
        type(signUp, R.id.passwordEditText, "secret1");
        type(signUp, R.id.mobileNumberEditText, "0790001111");

        click(signUp, R.id.dateBirthTextView);
        // Gives the date picker time to be shown before it is looked up by its tag.
        AppRun.run(100);
        DatePickerDialog picker = (DatePickerDialog) signUp.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is zero-based here: month 4 and day 17 give 17/05/1990 in the dd/MM/yyyy text
        // checked below.
        picker.onDayOfMonthSelected(1990, 4, 17);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        assertEquals("17/05/1990", text(signUp, R.id.dateBirthTextView));
        ((Spinner) signUp.findViewById(R.id.genderSpinner)).setSelection(Gender.Female.getType());

        // The camera writes its picture where the app asked, and answers OK.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Index 1 of the source chooser is the camera and index 0 the gallery, as the checked
        // intent actions show.
        pickSource(signUp, 1);
        Intent camera = shadowOf(signUp).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a real PNG where EXTRA_OUTPUT points, as a camera would, before answering
        // RESULT_OK with no data intent.
        writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK, null);

        click(signUp, R.id.registerButton);
        app.until(MainActivity.class);
        User user = AppUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        assertEquals(Gender.Female.getType(), user.getGender());
        // Formats the stored date back to dd/MM/yyyy, so only the day, month and year are
        // compared.
        assertEquals("17/05/1990", new java.text.SimpleDateFormat("dd/MM/yyyy").format(user.getDateOfBirth()));
        assertTrue(AppPreferences.getBoolean(ctx, "IsLoginUser"));
        assertEquals(ctx.getString(R.string.welcome_small) + " " + name, text(header(main), R.id.loginTextView));
        // The password was not written to the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tag and message go into the assertion text, so a failure shows which log line
            // held the password.
            assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains("secret1"));
        }
        // The server has the new account and its picture.
        assertEquals(server + "/pictures/" + user.getUserId() + ".png", serverLogin(name, "secret1").getProfilePictureUrl());
    }

    @Test
    public void signUpRefusesTakenEmailAndUsername() {
        User taken = register(unique("taken"), null);
        SignUpActivity signUp = app.start(SignUpActivity.class, null);
        type(signUp, R.id.usernameEditText, unique("other"));
        type(signUp, R.id.emailEditText, taken.getEmail());
        type(signUp, R.id.passwordEditText, "secret1");
        click(signUp, R.id.registerButton);
        expectDialog(R.string.email_exist);
        type(signUp, R.id.usernameEditText, "demouser");
        type(signUp, R.id.emailEditText, unique("free") + "@mail.com");
        click(signUp, R.id.registerButton);
        expectDialog(R.string.username_exist);
        // Neither refused attempt leaves anyone signed in.
        assertNull(AppUser.getCurrentUser());
    }

    @Test
    public void editProfileFromHeaderPhotoWithGalleryPictureThenFromSettings() throws Exception {
        String name = unique("edit");
        // The account is created on the server and saved as the current user without the login
        // screen, so MainActivity starts signed in.
        User user = register(name, null);
        AppUser.saveUser(user);
        MainActivity main = app.start(MainActivity.class, null);
        header(main).findViewById(R.id.userPhotoImageView).performClick();
        SignUpActivity edit = app.until(SignUpActivity.class);
        assertEquals(ctx.getString(R.string.edit_profile), text(edit, R.id.centeredTitleTextView));
        assertEquals(name, text(edit, R.id.usernameEditText));
        // In edit mode the username is shown but can't be changed.
        assertFalse(edit.findViewById(R.id.usernameEditText).isEnabled());
        assertEquals(user.getEmail(), text(edit, R.id.emailEditText));
        // register always sets Male, so the spinner position must equal Gender.Male's type value.
        assertEquals(Gender.Male.getType(), ((Spinner) edit.findViewById(R.id.genderSpinner)).getSelectedItemPosition());
        type(edit, R.id.emailEditText, name + "@changed.com");

        // The gallery answers with a picture of the media store.
        File picture = new File(ctx.getCacheDir(), "gallery.png");
        writePng(picture);
        // MediaStoreProvider's query answers with this path as its only row.
        MediaStoreProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        pickSource(edit, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Any row id works here, since the provider returns the same single row for every query.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/7")));

        click(edit, R.id.registerButton);
        app.until(MainActivity.class);
        assertEquals(name + "@changed.com", AppUser.getCurrentUser().getEmail());

        // Settings opens the same screen, filled with the saved changes.
        header(main).findViewById(R.id.settingsButton).performClick();
        // Gives the settings fragment time to be added before it is looked up by its tag.
        AppRun.run(300);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("settings");
        settings.findPreference("editProfile").performClick();
        SignUpActivity fromSettings = app.until(SignUpActivity.class);
        assertEquals(name + "@changed.com", text(fromSettings, R.id.emailEditText));
        assertFalse(fromSettings.findViewById(R.id.usernameEditText).isEnabled());
        // Cancelling the picker and saving keeps the picture.
        String picturePath = AppUser.getCurrentUser().getProfilePictureUrl();
        // The gallery is opened again but answered with RESULT_CANCELED, and the save that follows
        // must keep the earlier picture URL.
        pickSource(fromSettings, 0);
        shadowOf(fromSettings).receiveResult(shadowOf(fromSettings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(fromSettings, R.id.registerButton);
        app.until(MainActivity.class);
        assertEquals(picturePath, AppUser.getCurrentUser().getProfilePictureUrl());
        // The server has the changes and the new picture.
        User onServer = serverLogin(name, "secret1");
        // serverLogin logs the app user out and asks the server, so these values come from the
        // server's copy, not from the local user.
        assertEquals(name + "@changed.com", onServer.getEmail());
        assertEquals(server + "/pictures/" + user.getUserId() + ".png", onServer.getProfilePictureUrl());
    }

    @Test
    public void forgotAccountFromLogin() {
        LoginActivity login = app.start(LoginActivity.class, null);
        click(login, R.id.forgetButton);
        ForgetAccountActivity forget = app.until(ForgetAccountActivity.class);
        click(forget, R.id.instructionsButton);
        expectDialog(R.string.fill_one_input_at_least);
        type(forget, R.id.usernameEditText, "abc");
        type(forget, R.id.emailEditText, "not-an-email");
        click(forget, R.id.instructionsButton);
        expectDialog(R.string.make_sure_of_input);
        type(forget, R.id.emailEditText, "nobody@mail.com");
        click(forget, R.id.instructionsButton);
        expectDialog(R.string.user_not_found);
        type(forget, R.id.emailEditText, "");
        type(forget, R.id.mobileNumberEditText, "0791234567");
        click(forget, R.id.instructionsButton);
        FinishInstructionsActivity done = app.until(FinishInstructionsActivity.class);
        click(done, R.id.backToLoginButton);
        // Back to login must return to the same LoginActivity instance, not to a new one.
        assertTrue(app.until(LoginActivity.class) == login);
    }

    @Test
    public void mobileActivationResendsAndChecksTheCode() {
        MobileActivationActivity activation = app.start(MobileActivationActivity.class, null);
        click(activation, R.id.activateButton);
        expectDialog(R.string.enter_the_code);
        click(activation, R.id.resendButton);
        expectDialog(R.string.enter_mobile_number);
        type(activation, R.id.codeEditText, "1234");
        click(activation, R.id.activateButton);
        // A code entered before any code was sent gets the resend message.
        expectDialog(R.string.something_wrong_resend_the_activation_code);
        type(activation, R.id.mobileNumberEditText, "0790000000");
        click(activation, R.id.resendButton);
        // Waits for the confirmation toast, after which the code that was sent can be read from
        // preferences.
        app.until(() -> ctx.getString(R.string.new_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        String code = AppPreferences.getString(ctx, "activationCode");
        // Appending a digit gives a code that can't match the one sent.
        type(activation, R.id.codeEditText, code + "9");
        click(activation, R.id.activateButton);
        expectDialog(R.string.the_code_is_wrong);
        type(activation, R.id.codeEditText, code);
        click(activation, R.id.activateButton);
        // The right code finishes the activity with RESULT_OK for its caller.
        assertTrue(activation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
    }

    @Test
    public void facebookLoginStartsTheSdkAndSignsUpTheFacebookUser() throws Exception {
        LoginActivity login = app.start(LoginActivity.class, null);
        click(login, R.id.facebookButton);
        Intent sdk = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), sdk.getComponent().getClassName());
        shadowOf(login).receiveResult(sdk, Activity.RESULT_CANCELED, null);
        expectDialog(R.string.operation_canceled);
        click(login, R.id.facebookButton);
        sdk = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK, null);
        expectDialog(R.string.no_internet_connection);

        // The SDK's sign-in service can't be reached: hand over the user FacebookManager builds from it.
        FacebookUser facebookUser = new FacebookUser();
        // A nanoTime id makes the social-media id new on each run, so the first hand-over signs a
        // new account up.
        facebookUser.setId(String.valueOf(System.nanoTime()));
        facebookUser.setName("Fb Listener");
        facebookUser.setGender("female");
        facebookUser.setProfilePicturePath(server + "/files/category1.png");
        creator(login).onLoginSucceed(facebookUser);
        app.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = AppUser.getCurrentUser();
        assertEquals(UserType.FACEBOOK.getType(), user.getUserType());
        // The username comes from the name lower-cased with the space removed: Fb Listener gives
        // fblistener.
        assertEquals("fblistener", user.getUsername());
        assertEquals(Gender.Female.getType(), user.getGender());
        assertEquals(facebookUser.getId(), user.getSocialMediaId());

        // Known now: the next Facebook sign-in logs the same account in.
        AppUser.logOut();
        LoginActivity again = app.start(LoginActivity.class, null);
        creator(again).onLoginSucceed(facebookUser);
        app.until(again::isFinishing);
        // The second hand-over gets the same user id back. The picture, given at first as a server
        // file URL, is now stored under the server's pictures path.
        assertEquals(user.getUserId(), AppUser.getCurrentUser().getUserId());
        assertEquals(server + "/pictures/" + user.getUserId() + ".png", AppUser.getCurrentUser().getProfilePictureUrl());
    }

    @Test
    public void twitterLoginShowsNotCompleted() {
        LoginActivity login = app.start(LoginActivity.class, null);
        click(login, R.id.twitterButton);
        expectDialog(R.string.operation_canceled);
        assertNull(AppUser.getCurrentUser());
    }

    @Test
    public void logoutFromDrawerHeader() {
        // Sets up everything logout must clear: a saved user, the IsLoginUser flag, a Facebook
        // access token, a last played podcast id and one saved Category row.
        AppUser.saveUser(serverLogin("demouser", "demo1234"));
        AppPreferences.saveOrEditBoolean(ctx, "IsLoginUser", true);
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "42", null, null, null, null, null, null));
        MainActivity main = app.start(MainActivity.class, null);
        AppPreferences.saveString(ctx, "lastPlayedPodcastId", "1");
        new Category().save();
        header(main).findViewById(R.id.logoutButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.are_you_want_to_logout), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Clearing the log here means the wait at the end can only match the reply to this logout.
        ShadowLog.clear();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertNull(AppUser.getCurrentUser());
        assertFalse(AppPreferences.getBoolean(ctx, "IsLoginUser"));
        assertNull(AccessToken.getCurrentAccessToken());
        // Reads "0", which is also what getString returns for an unset key.
        assertEquals("0", AppPreferences.getString(ctx, "lastPlayedPodcastId"));
        assertEquals(0, Category.count(Category.class));
        assertEquals(ctx.getString(R.string.login), text(header(main), R.id.loginTextView));
        assertEquals(View.VISIBLE, header(main).findViewById(R.id.registerTextView).getVisibility());
        assertEquals(View.GONE, header(main).findViewById(R.id.logoutButton).getVisibility());
        // logout.php answers status 1; sendLogoutFlag logs the reply.
        app.until(() -> ShadowLog.getLogsForTag("AppDebug").stream()
                .anyMatch(log -> log.msg.trim().equals("ConnectionManager Init response = [{\"status\":\"1\"}]")));
    }

    @Test
    public void drawerHeaderShowsTheServersPhotoOfTheLoggedInUser() throws Exception {
        // The picture is uploaded at registration, so the login reply carries a server URL for it.
        File picture = new File(ctx.getCacheDir(), "me.png");
        writePng(picture);
        String name = unique("photo");
        register(name, picture.getPath());
        MainActivity main = app.start(MainActivity.class, null);
        header(main).findViewById(R.id.loginTextView).performClick();
        LoginActivity login = app.until(LoginActivity.class);
        type(login, R.id.usernameEditText, name);
        type(login, R.id.passwordEditText, "secret1");
        click(login, R.id.loginButton);
        app.until(MainActivity.class);
        final String url = AppUser.getCurrentUser().getProfilePictureUrl();
        assertTrue(url.startsWith(server + "/pictures/"));
        final ImageView photo = (ImageView) header(main).findViewById(R.id.userPhotoImageView);
        // Passes once the image loader's memory cache holds a bitmap for that URL and the header's
        // ImageView shows that very bitmap object.
        app.until(() -> {
            java.util.List<Bitmap> loaded = MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache());
            return !loaded.isEmpty() && ((BitmapDrawable) photo.getDrawable()).getBitmap() == loaded.get(0);
        });
    }

    // ---- helpers ----

    /** Stands in for the media store: the gallery's picked row, and the scan of a camera's output file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static and shared by all tests, so a test that uses the gallery sets it before the pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column names come from the caller's projection; the single row puts path in the
            // first column, whatever the URI or selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call by turning arg, read as a file path, into a file URI under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String unique(String prefix) {
        // The suffix is nanoTime modulo 10^9 written in base 36, so it has at most six characters.
        // For example, 123456789 becomes 21i3v9, giving new21i3v9.
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /** Registers an app user (password secret1, male) through the app's login manager. */
    private User register(String name, String picturePath) {
        User user = new User(name, "secret1");
        user.setEmail(name + "@mail.com");
        user.setGender(Gender.Male.getType());
        user.setProfilePictureUrl(picturePath);
        // Returns only once the login manager's callback has answered, and fails the test if that
        // answer isn't a User.
        return await(callback -> LoginManagerProvider.getNewLoginManager(ctx).signUp(user, callback));
    }

    /** The user the server's login.php returns for these credentials. */
    private User serverLogin(String name, String password) {
        AppUser.logOut();
        return await(callback -> LoginManagerProvider.getNewLoginManager(ctx).login(new User(name, password), callback));
    }

    private User await(java.util.function.Consumer<LoginCallback> call) {
        // AppRun.account passes a LoginCallback to the call and returns what that callback
        // delivers. Anything other than a User becomes the assertion message.
        Object result = AppRun.account(call);
        if (!(result instanceof User)) {
            throw new AssertionError(result);
        }
        return (User) result;
    }

    private static FacebookLoginCallback creator(LoginActivity login) {
        // Reads the activity's private mActionsCreator field. The assignment cast fails if that
        // field doesn't implement FacebookLoginCallback.
        return ReflectionHelpers.getField(login, "mActionsCreator");
    }

    private static void pickSource(Activity activity, int which) {
        click(activity, R.id.userPhotoImageView);
        // The latest dialog is the source chooser; which is passed as both the position and the id
        // of the clicked row.
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(null, which, which);
    }

    private static void writePng(File file) throws Exception {
        // Creates the parent folders first. The blank 40x30 bitmap only has to be a valid PNG
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void expectDialog(int message) {
        expectDialog(ctx.getString(message));
    }

    /** Waits for a dialog showing the message, then closes it as the user would. */
    private void expectDialog(final String expected) {
        app.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && expected.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        });
        // Dismissing the matched dialog means a later expectDialog can't match the same dialog
        // again, since it only accepts a showing one.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
