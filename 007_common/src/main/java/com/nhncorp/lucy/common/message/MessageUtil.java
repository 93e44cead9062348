/*
 * A static front over the single MessageManager instance, in which every method forwards its
 * arguments unchanged. The instance is fetched once when the class initializes, and
 * MessageManager.getInstance first builds it from the system message file. The first use of this
 * class therefore loads those system messages.
 */
package com.nhncorp.lucy.common.message;

import com.nhncorp.lucy.common.util.LogUtil;

import java.util.List;
import java.util.Locale;

/**
 * Message파일에 접근수준과 의사결정 레벨을 맞추어 주는 Util
 * 
 */
public class MessageUtil {

    /**
     * Every caller shares this one instance, so a build or reload from any caller changes the
     * messages that all other callers see.
     */
    private static MessageManager messageManager = null;

    static {
        messageManager = MessageManager.getInstance();
    }

    /**
     * Message파일이 없는 경우 기본적으로 출력될 message를 설정
     * 
     * @param defaultMessage
     */
    @SuppressWarnings("javadoc")
    public static void setDefaultMessage(String defaultMessage) {
        messageManager.setDefaultMessage(defaultMessage);
    }

    /**
     * build with only file names
     * 
     * @param propFilenames
     * @param defaultMessage
     * @return
     */
    @SuppressWarnings("javadoc")
    public static boolean build(List<String> propFilenames, String defaultMessage) {

        // A null log level tells MessageManager.build to keep the level it already has.
        return messageManager.build(propFilenames, defaultMessage, null);
    }

    public static boolean build(List<String> propFilenames, String defaultMessage, LogUtil.LOGLEVEL logLevel) {

        return messageManager.build(propFilenames, defaultMessage, logLevel);
    }

    public static boolean reload(List<String> propFilenames) {
        return messageManager.reload(propFilenames);
    }

    public static String getMessage(String key, Object... args) {

        return messageManager.getMessage(key, args);
    }

    public static String getMessage(Locale locale, String key, Object... args) {

        return messageManager.getMessage(locale, key, args);
    }

    /**
     * 
     * @param message
     * @return
     * @see com.nhncorp.lucy.common.message.MessageManager#getCompleleteMessage(String)
     */
    public static String getCompleleteMessage(String message) {

        return messageManager.getCompleleteMessage(message);
    }
}
