/*
 * Stand-in for the host's collector API: the compliance agent that loads collectors is not
 * available here.
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception {
    final String messageId;
    final String catalog;
    final String defaultText;
    final Object[] args;

    public LocalizedException(String messageId, String catalog, String defaultText, Object[] args) {
	super(MessageFormat.format(defaultText, args));
	this.messageId = messageId;
	this.catalog = catalog;
	this.defaultText = defaultText;
	this.args = args;
    }
}
