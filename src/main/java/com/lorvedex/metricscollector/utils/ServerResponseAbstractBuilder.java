package com.lorvedex.metricscollector.utils;

import android.content.Context;

import com.lorvedex.metricscollector.R;

/**
 * Subclasses differ only in how createServerResponse fills title and message; callers set the
 * fields first, since getServerResponse returns null until createServerResponse runs.
 */
public abstract class ServerResponseAbstractBuilder {

	protected Context context;
	
	protected ServerResponse serverResponse;	
	
	protected String title; // message to show like a dialog title
	protected String message; // message to show like content of the dialog
	protected int responseCode; // server response code, used to pick the error string
    protected boolean success = false;  // if the server request fail will be set to false
	
	public ServerResponseAbstractBuilder(Context context) {
		this.context = context;
	}
	
	public abstract void createServerResponse();
	
	public ServerResponse getServerResponse() {
		return serverResponse;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

    static class OnlyMessageServerResponse extends ServerResponseAbstractBuilder {

        public OnlyMessageServerResponse(Context context) {
            super(context);
        }

        @Override
        public void createServerResponse() {
            // Title is always the generic server error string; any title set is ignored.
            serverResponse = new ServerResponse(success, context.getResources().getString(R.string.server_error), message);
        }

    }

    static class CompleteServerResponse extends ServerResponseAbstractBuilder {

        public CompleteServerResponse(Context context) {
            super(context);
        }

        @Override
        public void createServerResponse() {
            serverResponse = new ServerResponse(success,title, message);
        }

    }


    static class NoMessageOrTitleServerResponse extends ServerResponseAbstractBuilder {

        public NoMessageOrTitleServerResponse(Context context) {
            super(context);
        }

        @Override
        public void createServerResponse() {
            // Both strings come from resources; the detail is looked up by adding responseCode to
            // a fixed resource id, so every code passed must land on an existing string or
            // getString throws.
            serverResponse = new ServerResponse(success, context.getResources().getString(R.string.server_error),
                    context.getResources().getString(R.string.server_erro1) + context.getResources().getString(responseCode + 2131755395));
        }

    }
	
}
