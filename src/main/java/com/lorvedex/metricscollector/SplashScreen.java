package com.lorvedex.metricscollector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorvedex.metricscollector.activities.DashboardActivity;
import com.lorvedex.metricscollector.activities.TutorialActivity;
import com.lorvedex.metricscollector.activities.UpdateToCommunityAppActivity;
import com.lorvedex.metricscollector.activities.WhatsNewActivity;
import com.lorvedex.metricscollector.authenticator.AuthenticationHandler;
import com.lorvedex.metricscollector.interfaces.GBLoginListener;

/**
 * The launcher. It stores what the GPU reports (the "GPUinfo" preferences the recording reads),
 * then signs the user in through the account authenticator (the login screen for a user without an
 * account, after What's new), and leads a first run to the edition choice and the setup tutorial, a set-up user to
 * the dashboard. Opened by the recording service in desktop mode ("Desktop", with a "Messenger"),
 * it only stores the GPU details and answers 6, or 7 when the GPU told nothing.
 */
public class SplashScreen extends Activity implements GBLoginListener {

    private static final int EDITION_REQUEST = 1;
    private static final int WHATS_NEW_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        boolean gpuKnown = writeGpuInfo();

        if (getIntent().getBooleanExtra("Desktop", false)) {
            Messenger messenger = getIntent().getParcelableExtra("Messenger");
            if (messenger != null) {
                try {
                    messenger.send(Message.obtain(null, gpuKnown ? 6 : 7));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            finish();
            return;
        }

        AccountManager accountManager = AccountManager.get(this);
        AuthenticationHandler authHandler = new AuthenticationHandler(this, accountManager);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.authenticator_account_type));
        if (accounts.length == 0) {
            // What's new (and through it registration) comes first, until its last page was left.
            if (getSharedPreferences("accountTutorial", MODE_PRIVATE).getBoolean("showAccountTutotial", true)) {
                startActivityForResult(new Intent(this, WhatsNewActivity.class), WHATS_NEW_REQUEST);
            } else {
                authHandler.addAccount(this);
            }
        } else {
            authHandler.startAuthTokenFetch(accounts[0], this);
        }
    }

    /**
     * Reads vendor, renderer, version and extensions from an OpenGL ES 2 context on a 1x1 off-screen
     * surface into the "GPUinfo" preferences. False when no context could be made or it named no
     * vendor.
     */
    private boolean writeGpuInfo() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return false;
        }
        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            EGL14.eglTerminate(display);
            return false;
        }
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        String vendor = null;
        if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
            vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            getSharedPreferences("GPUinfo", MODE_PRIVATE).edit()
                    .putString("VENDOR", vendor)
                    .putString("RENDERER", GLES20.glGetString(GLES20.GL_RENDERER))
                    .putString("VERSION", GLES20.glGetString(GLES20.GL_VERSION))
                    .putString("EXTENSIONS", GLES20.glGetString(GLES20.GL_EXTENSIONS))
                    .apply();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        return vendor != null;
    }

    /** Signed in: a first run goes to the edition choice, a set-up user to the dashboard. */
    @Override
    public void onLoginSuccess() {
        // The tutorial sets this false once the helper daemon has run (AbstractShowUrlFragment).
        boolean firstRun = getSharedPreferences("onlaunch", MODE_PRIVATE).getBoolean("firstsetupdone", true);
        if (firstRun) {
            startActivityForResult(new Intent(this, UpdateToCommunityAppActivity.class), EDITION_REQUEST);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        }
    }

    @Override
    public void onLoginFailure() {
        finish();
    }

    /**
     * After What's new comes the sign-in. The edition chosen picks the tutorial's welcome pages;
     * backing out of the choice closes the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WHATS_NEW_REQUEST) {
            new AuthenticationHandler(this, AccountManager.get(this)).addAccount(this);
        } else if (requestCode == EDITION_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                Intent tutorial = new Intent(this, TutorialActivity.class);
                tutorial.putExtra("tut_start_screen", data.getBooleanExtra("freeUser", true)
                        ? Constants.TutorialScreen.WELCOME : Constants.TutorialScreen.WELCOME_PRO);
                tutorial.putExtra("isitpartoftutorial", true);
                startActivity(tutorial);
            }
            finish();
        }
    }
}
