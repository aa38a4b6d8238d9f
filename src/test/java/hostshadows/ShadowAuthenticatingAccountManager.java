// Stands in for Android's account manager service where Robolectric's AccountManager does not: addAccount
// and getAuthToken are handed to the app's own authenticator (the service that answers android.accounts.AccountAuthenticator
// in the manifest), an intent it returns is started from the calling activity as Android does, and the
// result the started screen gives its AccountAuthenticatorResponse completes the call.
package hostshadows;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return authenticate(activity, callback, handler, (authenticator, response) -> authenticator.addAccount(response,
                accountType, authTokenType, requiredFeatures, addAccountOptions == null ? new Bundle() : addAccountOptions),
                answer -> { });
    }

    /** A token the account manager keeps answers at once; otherwise the authenticator is asked, and the token it gives is kept. */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        String kept = peekAuthToken(account, authTokenType);
        if (kept != null) {
            Future future = new Future(callback, handler);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, kept);
            future.finish(result, null);
            return future;
        }
        // The authenticator may sign in over the network: it answers on a thread of its own.
        return authenticate(activity, callback, handler, (authenticator, response) -> new Thread(() -> {
            try {
                authenticator.getAuthToken(response, account, authTokenType, options == null ? new Bundle() : options);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }).start(), answer -> {
            if (answer.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                setAuthToken(account, authTokenType, answer.getString(AccountManager.KEY_AUTHTOKEN));
            }
        });
    }

    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /** Binds the app's authenticator service and makes the call; its answer (kept first) completes the returned future. */
    private Future authenticate(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler, Call call,
            java.util.function.Consumer<Bundle> keep) {
        final Future future = new Future(callback, handler);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            // The system's account service holds this permission when it calls an authenticator.
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            Service service = Robolectric.setupService(cls);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
            call.run(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null && activity != null) {
                        new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(intent));
                    } else {
                        keep.accept(result);
                        future.finish(result, null);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    future.finish(null, code == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(message) : new AuthenticatorException(message));
                }
            });
        } catch (ClassNotFoundException | RemoteException e) {
            future.finish(null, new AuthenticatorException(e));
        }
        return future;
    }

    /** Completed once by the authenticator's answer; the callback runs on the handler, else the main thread. */
    private static class Future implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private Exception error;
        private boolean done;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        synchronized void finish(Bundle result, Exception error) {
            this.result = result;
            this.error = error;
            done = true;
            notifyAll();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public synchronized Bundle getResult() throws OperationCanceledException, java.io.IOException, AuthenticatorException {
            return getResult(0, TimeUnit.MILLISECONDS);
        }

        @Override
        public synchronized Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, java.io.IOException, AuthenticatorException {
            try {
                long end = System.currentTimeMillis() + unit.toMillis(timeout);
                while (!done && (timeout == 0 || System.currentTimeMillis() < end)) {
                    wait(timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (!done) {
                throw new OperationCanceledException("no answer");
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
            return result;
        }
    }
}
