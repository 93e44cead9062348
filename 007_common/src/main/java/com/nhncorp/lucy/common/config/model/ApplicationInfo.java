package com.nhncorp.lucy.common.config.model;

import java.util.Locale;

/**
 * Project name, encoding, locale등 어플리케이션에서의 전반적인 설정을 위한 정보를 담는 property holder.
 */
public class ApplicationInfo {
    /**
     * All settings are static, so one set of values is shared across the class loader. The locale
     * starts as the JVM default and every other field starts as null.
     */
    private static Locale _locale = Locale.getDefault();
    private static String _metaCharset;
    private static String _nativeEncoding;
    private static String _httpEncoding;
    private static String _pageEncoding;
    private static String _fileEncoding;
    private static String _databaseColumnCase;
    private static String _projectName;
    private static String _projectDescription;

    /**
     * meta charset 을 얻는다.
     * 
     * @return
     */
    public static String getMetaCharset() {
        return _metaCharset;
    }
    
    /**
     * meta charset 을 설정한다.
     * 
     * @param metaCharset
     */
    public static void setMetaCharset(String metaCharset) {
        ApplicationInfo._metaCharset = metaCharset;
    }

    /**
     * application locale 정보를 얻는다.
     * 
     * @return
     */
    public static Locale getLocale() {
        return _locale;
    }

    /**
     * application locale 정보를 설정한다.
     * 
     * @param locale
     */
    public static void setLocale(Locale locale) {
        // No validation is done here. Setting null makes getLocale return null until reset is
        // called.
        ApplicationInfo._locale = locale;
    }

    /**
     * native2ascii encoding 을 얻는다.
     * 
     * @return native2ascii encoding
     */
    public static String getNativeEncoding() {
        return _nativeEncoding;
    }
    
    /**
     * native2ascii encoding 을 설정한다.
     * 
     * @param nativeEncoding
     */
    public static void setNativeEncoding(String nativeEncoding) {
        ApplicationInfo._nativeEncoding = nativeEncoding;
    }

    /**
     * HTTP 요청/응답에서 사용할 encoding 을 얻는다.
     * 
     * @return
     */
    public static String getHttpEncoding() {
        return _httpEncoding;
    }
    
    /**
     * HTTP 요청/응답에서 사용할 encoding 을 설정한다.
     * 
     * @param httpEncoding
     */
    public static void setHttpEncoding(String httpEncoding) {
        ApplicationInfo._httpEncoding = httpEncoding;
    }

    /**
     * jsp page encoding 을 얻는다.
     * 
     * @return
     */
    public static String getPageEncoding() {
        return _pageEncoding;
    }

    /**
     * jsp page encoding 을 설정한다.
     * 
     * @param pageEncoding
     */
    public static void setPageEncoding(String pageEncoding) {
        ApplicationInfo._pageEncoding = pageEncoding;
    }

    /**
     * 화면에 표시할 file encoding 을 얻는다.
     * 
     * @return
     */
    public static String getFileEncoding() {
        return _fileEncoding;
    }

    /**
     * 화면에 표시할 file encoding 을 설정한다.
     * 
     * @param fileEncoding
     */
    public static void setFileEncoding(String fileEncoding) {
        ApplicationInfo._fileEncoding = fileEncoding;
    }

    /**
     * 데이터베이스 컬럼을 어떠한 case 로 사용할 것이지를 설정하는 값을 얻는다.
     * 
     * @return
     */
    public static String getDatabaseColumnCase() {
        return _databaseColumnCase;
    }

    /**
     * 데이터베이스 컬럼을 어떠한 case 로 사용할 것이지를 설정한다.
     * 
     * @param databaseColumnCase
     */
    public static void setDatabaseColumnCase(String databaseColumnCase) {
        ApplicationInfo._databaseColumnCase = databaseColumnCase;
    }

    /**
     * project name 을 얻는다.
     * 
     * @return
     */
    public static String getProjectName() {
        return _projectName;
    }

    /**
     * project name 을 설정한다.
     * 
     * @param projectname
     */
    public static void setProjectName(String projectname) {
        ApplicationInfo._projectName = projectname;
    }

    /**
     * project description 을 얻는다. project 에 대한 설명을 기록한다.
     * 
     * @return
     */
    public static String getProjectDescription() {
        return _projectDescription;
    }

    /**
     * project description 을 설정한다. project 에 대한 설명을 기록한다.
     * 
     * @param projectDesc
     */
    public static void setProjectDescription(String projectDesc) {
        ApplicationInfo._projectDescription = projectDesc;
    }

    /**
     * Restores the locale to the JVM default, and the meta charset, encodings, project name and
     * description to null.
     */
    public static void reset() {
        _locale = Locale.getDefault();
        _metaCharset = null;
        _nativeEncoding = null;
        _httpEncoding = null;
        _pageEncoding = null;
        _fileEncoding = null;
        _projectName = null;
        _projectDescription = null;

    }

    /**
     * digest application configuration.
     * 
     * @return
     */
    public static String digest() {
        // Builds one " Label\t = value" line per setting. The project name and description lines
        // appear only when set. The locale, encoding and charset lines are always written, so an
        // unset value prints as "null".
        StringBuilder builder = new StringBuilder();
        
        if (_projectName != null) {
            builder.append(" Project Name").append("\t = ").append(_projectName).append('\n');
        }
        if (_projectDescription != null) {
            builder.append(" Project Desc").append("\t = ").append(_projectDescription).append('\n');
        }
        
        // default locale.
        builder.append(" Default Locale").append("\t = ").append(_locale).append('\n');
        
        // encoding
        builder.append(" File Encoding").append("\t = ").append(_fileEncoding).append('\n');
        builder.append(" HTTP Encoding").append("\t = ").append(_httpEncoding).append('\n');
        builder.append(" Page Encoding").append("\t = ").append(_pageEncoding).append('\n');
        builder.append(" Native Encoding").append(" = ").append(_nativeEncoding).append('\n');
        
        // meta charset
        builder.append(" Meta Charset ").append("\t = ").append(_metaCharset).append('\n');

        return builder.toString();
    }
    
}
