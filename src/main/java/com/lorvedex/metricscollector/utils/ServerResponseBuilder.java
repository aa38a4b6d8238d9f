package com.lorvedex.metricscollector.utils;

import android.content.Context;

public class ServerResponseBuilder {

	ServerResponseAbstractBuilder builder;
	Context context;
	String message = null;
	String title = null;
	int responseCode;
	boolean success;

	public ServerResponseBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Variant depends on what was set: no message means generic error text from responseCode, even
	 * if a title was set; a message without title gets the generic title; both are used as given.
	 */
	public ServerResponse build() {
		
		if(message == null){          //se il messaggio è null allora manderà messaggio di errore server
			builder = new ServerResponseAbstractBuilder.NoMessageOrTitleServerResponse(context);
		}else if(message != null && title == null){ // allora invia solo il messaggio
			builder = new ServerResponseAbstractBuilder.OnlyMessageServerResponse(context);
		}else{ // allora invia messaggio e titolo
			builder = new ServerResponseAbstractBuilder.CompleteServerResponse(context);
		}
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setResponseCode(responseCode);
		builder.setSuccess(success);
		builder.createServerResponse();
		return builder.getServerResponse();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
