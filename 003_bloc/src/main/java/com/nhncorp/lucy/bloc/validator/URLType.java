/*
 * Accepts null, URL instances, and strings that java.net.URL can parse; other types and
 * unparseable strings throw ValidationException.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.core.validation.ValidationException;

import java.net.MalformedURLException;
import java.net.URL;

public class URLType extends AbstractValidator {
    
    @Override
    public boolean validate(Object object) {
        if (object == null || object instanceof URL) {
            return true;
        } else if (!(object instanceof String)) {
            throw new ValidationException("invalid type for url-type validator '" + object + "'");
        }
        String url = (String) object;
        if (url.startsWith("https://")) {
            // The https prefix is replaced with http before parsing; the error message still
            // reports the original string.
            url = "http://" + url.substring(8);
        }
        try {
            // Constructing the URL checks only the scheme and syntax and opens no connection.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            throw new ValidationException("target '" + object + "' is not valid url type");
        }
    }

	@Override
	public String toXML() {
	    return "url=\"true\"";
	}
	
	@Override
	public String toString() {
		return "URL";
	}
}
