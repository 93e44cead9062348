package com.nhncorp.lucy.common.message;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.reload.AbstractFileReloadable;
import com.nhncorp.lucy.common.reload.ReloadableFile;
import com.nhncorp.lucy.common.util.CharsetUtil;
import com.nhncorp.lucy.common.util.LocaleUtil;
import com.nhncorp.lucy.common.util.LogUtil;
import com.nhncorp.lucy.common.util.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MessageManager는 아래와 같은 프로퍼티 파일을 관리한다.
 * 
 * - viewportal_ko_KR.properties - viewportal_en_US.properties
 * 
 * 프로퍼티 파일은 아래와 같은 포맷으로 한줄에 기술되며, Locale별로 위의 포맷을 가진다.
 * 
 * <pre>
 * &lt;code&gt;
 *    {resourceKey}{operator}{messages}
 * &lt;/code&gt;
 * </pre>
 * 
 * 구성설명 - resourceKey resource 파일에서 사용될 키. - operator resource key와 message를 연결할 구분자
 * '=' 또는 ':'. - messages 실제 "i18n" text.
 * 
 * text에서 사용가능한 placehoder는 아래와 같다.
 * 
 * - "{n}": n번째 argument message - "${resource.key}" : "resource.key"에 해당하는 message
 * 
 * <pre>
 * 위의 2가지 placeholder는 조합해서 사용될 수 없다
 * - "${resource.{n}}", "${{0}.key}" 불가
 * </pre>
 * 
 * 본 클래스는 viewport의 리소스 파일을 일원화하지 못하는 한계를 가진다. 즉, viewport의 경우 directory별 자신의
 * 프로퍼티파일을 가진다. 본 클래스는 이러한 구조를 indexing하여 viewport의 리소스 파일을 일원화하지 못한다.
 * 반면에, viewport message를 관리하는 단위가 directory로 변경된다면 단일한 message 파일로 통합적으로 관리가 가능하다.
 * 
 * @see com.nhncorp.lucy.common.reload.Reloadable
 */
public class MessageManager extends AbstractFileReloadable {

	Log log = LogFactory.getLog(MessageManager.class);

	/**
	 * Can be overridden by the system property. It is used only when the application file encoding
	 * fails validation.
	 */
	private static final String DEFAULT_FILE_ENCODING = System.getProperty(
			"lucy.messages.plugin.charset", "utf-8");

	private static final LogUtil.LOGLEVEL DEFAULT_LOG_LEVEL = LogUtil.LOGLEVEL.WARN;

	private static final String MESSAGE_ERROR = "failure in reading message resource file. File named ( {0} or {1} ) does not exist.";

	private static final String SYSTEM_MESSAGE_FILE = "META-INF/lucy";

	private static final String MESSAGE_EXTENSION = ".properties";

	private String defaultMessage;

	private LogUtil.LOGLEVEL logLevel = DEFAULT_LOG_LEVEL;

	private Map<Locale, Properties> messageMap = new HashMap<Locale, Properties>();

	private static MessageManager messageManager;

	/**
	 * LucyRule에서 plugin으로 제공하는 locale은 {@link com.nhncorp.lucy.common.util.LocaleUtil
	 * #toLocale(String)}을 통해서 생성되는 locale을 제공한다. 이 경우 lang, country가
	 * 동일해야만 equal 비교를 통과한다. viewport와 같이 locale을 조합해서 사용하는 경우 중간에 값이 존재하지 않더라도
	 * 양다리가 걸치면 동일한 locale로 간주되야 한다.availableLocale에서 동일한 locale을 찾을때 어차피 완전
	 * 동일 문자열 비교를 하기 때문에 다른 locale이지만 query시에 동일한 key를 가진 property를 가져온다면 어차피 동일한
	 * key의 property를 가져올수 밖에 없다. so, relax하세요~
	 */
	private static List<Locale> availableLocales = new ArrayList<Locale>();
	static {
		Collections.addAll(availableLocales, Locale.getAvailableLocales());
		// Sorting by string form fixes the load order across locales, for example "en" before
		// "en_US" before "fr".
		Collections.sort(availableLocales, new Comparator<Locale>() {
			@Override
			public int compare(Locale o1, Locale o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});

	}

	private MessageManager() {
		super(true);
	}

	/**
	 * class 생성자. 기본으로 system message file을 load한다.
	 */
	public synchronized static MessageManager getInstance() {
		if (messageManager == null) {
			MessageManager manager = new MessageManager();
			manager.build(Arrays.asList(new String[] { SYSTEM_MESSAGE_FILE }),
					null, LogUtil.LOGLEVEL.WARN);

			/**
			 * 만약, 파일 로딩 도중에 다른 쓰레드에서 수정하기 위해 구문에 접근하면 파일 로딩이 완료되지 않은 상태로
			 * message 수정이 이루어 질 수 있다. 따라서 파일로딩이 완료된 이후에 messageManager에 대입해주어야 한다.
			 */
			messageManager = manager;
		}
		return messageManager;
	}

	/**
	 * 생성자 호출이후에 defaultMessage를 설정할때 사용한다. 새로운 default message를 설정해주면
	 * getMessage() 호출시에 적용된다.
	 * 
	 * @see #getDefaultMessage()
	 * @see #getMessage(String, Object...)
	 * @param message
	 */
	public void setDefaultMessage(String message) {
		this.defaultMessage = message;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	/**
	 * 등록된 property파일을 이용해 messageMap을 생성한다.
	 * 
	 * @param fileNames
	 *            property 파일명 리스트
	 * @param defaultMessage
	 *            기본 메세지
	 * @param logLevel
	 *            로그레벨
	 * @return
	 */
	public synchronized boolean build(List<String> fileNames, String defaultMessage, LogUtil.LOGLEVEL logLevel) {
		ResourceLoader resourceLoader = new ResourceLoader();
		// Watched from the first build that runs while watching is active.
		addObjectWatcher(this);

		String fileEncoding = ApplicationInfo.getFileEncoding();

		if (!CharsetUtil.validate(fileEncoding)) {
			fileEncoding = DEFAULT_FILE_ENCODING;
			log.warn("Cannot find System Encoding. Use default encoding : " + DEFAULT_FILE_ENCODING);
		}

		// Load all properties files in classpath which is matched as fileNames
		// with locale
		fileNames = fileNames == null ? Collections.<String> emptyList() : fileNames;
		// A null file list loads nothing, but defaultMessage and logLevel below are still applied
		// and true is returned.
		for (String fileName : fileNames) {
			// Every file is tried once per JVM locale, so the cost is files × available locales
			// classpath lookups.
			for (Locale locale : availableLocales) {
				loadProperties(fileName, locale, resourceLoader, fileEncoding);
			}
		}

		// Set message info
		this.defaultMessage = defaultMessage;
		// A null level keeps the current one, but defaultMessage is always overwritten, even with
		// null.
		if (logLevel != null) {
			this.logLevel = logLevel;
		}
		// Always true; missing files are only logged.
		return true;
	}

	/**
	 * 재로딩 수행전 로딩된 property들 및 로딩되어진 파일 리스트를 초기화 하고 다시 로딩한다. 재로딩이 일어나는 도중에 다른
	 * 쓰레드에서 message관련 메소드를 호출하면 일관성 없는 message가 반환될 수 있다. defaultMessage, http
	 * resource plugin등은 체크하지 않으므로 재호출을 별도로 해줘야한다.
	 */
	public synchronized boolean reload(List<String> fileNames) {

		// init
		for (Map.Entry<Locale, Properties> entry : messageMap.entrySet()) {
			entry.getValue().clear();
		}
		messageMap.clear();
		clearReloadableFiles();

		// validate parameter
		if (fileNames != null && fileNames.size() > 0) {
			// reloadFileNames는 array로 되어 있고, System Message file이
			// list의 value로 기본으로 들어감
			// reload값이 들어왔을때,
			// system message를 제거시키거나(reload파라미터값을 전부 get해야하는
			// 경우 해야함) 별도 처리해주어야함
			if (!fileNames.contains(SYSTEM_MESSAGE_FILE)) {
				// This inserts into the caller's list, so the list must be modifiable. A
				// fixed-size list such as one from Arrays.asList throws
				// UnsupportedOperationException. Being loaded first, the system file has its keys
				// overridden by later files.
				fileNames.add(0, SYSTEM_MESSAGE_FILE);
			}
		} else {
			fileNames = new ArrayList<String>();
			fileNames.add(SYSTEM_MESSAGE_FILE);
		}

		// Keeps the current defaultMessage and logLevel.
		return build(fileNames, defaultMessage, logLevel);
	}

	/**
	 * messageMap에서 user locale에 해당하는 message를 반환한다.
	 * 
	 * @param key
	 * @return message
	 */
	public String getMessage(String key, Object... args) {

		return getMessage(LocaleUtil.getUserLocale(), key, args);
	}

	/**
	 * messageMap에서 parameter locale에 해당하는 message를 반환한다.
	 * 
	 * @param locale
	 *            locale
	 * @param key
	 *            key
	 * @param args
	 * @return message
	 */
	public String getMessage(Locale locale, String key, Object... args) {
		if (locale == null) {
			locale = LocaleUtil.getUserLocale();
		}

		String message = getMessageOfKey(locale, key);
		// Falls back from language_country to language only, for example ko_KR to ko. This is
		// tried only when the locale has a country.
		if (message == null && StringUtils.isNotEmpty(locale.getCountry())) {
			Locale newLocale = LocaleUtil.toLocale(locale.getLanguage());

			message = getMessageOfKey(newLocale, key);
		}

		if (message != null) {
			// Formatting runs even with no args. In MessageFormat a single quote starts quoted
			// text, so a literal apostrophe must be written as two quotes.
			return MessageFormat.format(message, args);
		}

		// key no exist
		if (defaultMessage == null) {
			LogUtil.logging(logLevel, "Message about key(\"" + key + "\") is not existed." + " And Default Message is null");
		}
		// The default message is returned without formatting and may be null.
		return defaultMessage;
	}

	/**
	 * message에서 ${0529_data_001} 형식의 value치환을 수행한다. 중첩 치환도 가능하지만 순환참조 주의.. 순환참조일때의
	 * 에러처리는 미적용됨.
	 * 
	 * @param message
	 *            치환될 메시지
	 * @return
	 */
	public String getCompleleteMessage(String message) {
		String result = message;
		String messageKey, messageVal;
		while (true) {
			int start = message.indexOf("${");
			int length = message.length();

			// 패턴이 없으면 전체를 그대로 반환
			int x = start + 2;
			int count = 1;
			// The brace depth starts at 1 after "${" and the scan stops at the matching '}'. For
			// "a${k}b" this gives end = 4, key "k", left "a" and right "b".
			for (; start != -1 && x < length && count != 0; x++) {
				char c = message.charAt(x);

				if (c == '{') {
					count++;
				} else if (c == '}') {
					count--;
				} else {
					continue;
				}
			}
			int end = x - 1;

			// Stops when no "${" remains or the last one is unclosed. An unclosed "${" and
			// everything after it stay as they are.
			if (start == -1 || end == -1 || count != 0) {
				break;
			}

			// 대체될 메시지를 치환한다.
			messageKey = message.substring(start + 2, end);
			// The key is looked up for the user locale with no args. This gives null only when the
			// key is missing and defaultMessage is null.
			messageVal = MessageUtil.getMessage(messageKey);

			String left = message.substring(0, start);
			String right = message.substring(end + 1);

			if (messageVal != null) {
				// Whitespace-only text on either side is dropped from result, though it is kept in
				// message for the next pass.
				if (StringUtils.isNotBlank(left)) {
					result = left + messageVal;
				} else {
					result = messageVal;
				}
				if (StringUtils.isNotBlank(right)) {
					result += right;
				}
				message = left + messageVal + right;
			} else {
				// An unresolved placeholder is removed entirely.
				result = left + right;
				message = left + right;
			}
		}
		return result;
	}

	private String getMessageOfKey(Locale locale, String key) {
		String message = null;
		// Exact locale match only; the language fallback happens in getMessage.
		Properties messageProperties = messageMap.get(locale);
		if (messageProperties != null) {
			message = messageProperties.getProperty(key);
		}
		return message;
	}

	// ///////////////////////////////////////////////
	// helper methods
	// ///////////////////////////////////////////////

	@Override
	public String toString() {
		return messageMap.toString();
	}

	public boolean load() {
		return reload(getReloadFiles());
	}

	@Override
	protected ReloadableFile getReloadableFile(String filename, long lastModified, boolean classPath) {
		// The classPath argument is not passed on; message files are always created with false.
		return new ReloadableMessageFile(filename, lastModified, false);
	}

	/**
	 * property파일을 읽어 message map을 생성한다.
	 * 
	 * @param fileName
	 *            설정파일의 path{@link AbstractFileReloadable#setReloadFiles(String[])
	 *            fileNames}
	 * @param locale
	 *            설정파일의 locale
	 * @param loader
	 *            설정파일의 ResourceLoader{@link ResourceLoader}
	 * @param fileEncoding
	 *            설정파일의 인코딩
	 */
	private void loadProperties(
			final String fileName,
			final Locale locale,
			final ResourceLoader loader,
			final String fileEncoding) {
		// For example "META-INF/lucy", ko_KR gives "META-INF/lucy_ko_KR.properties".
		String fileWithLocale = fileName + "_" + locale + MESSAGE_EXTENSION;
		// load properties with locale
		if (!loadProperty(fileWithLocale, locale, loader, fileEncoding)) {
			// The unsuffixed file is tried only for the locale equal to the application's
			// language-only locale. With application locale ko_KR, "lucy.properties" is loaded
			// under "ko"; other locales are skipped silently.
			if (!locale.equals(LocaleUtil.toLocale(ApplicationInfo.getLocale().getLanguage()))) {
				return;
			}

			fileWithLocale = fileName + MESSAGE_EXTENSION;
			// load properties with out locale
			if (!loadProperty(fileWithLocale, locale, loader, fileEncoding)) {
				String errorMsg = MessageFormat.format(
						MESSAGE_ERROR,
						fileName + MESSAGE_EXTENSION,
						fileName + "_" + locale + MESSAGE_EXTENSION);
				log.error(errorMsg);
			}
		}
	}

	/**
	 * @param filename
	 *            설정파일의 path
	 * @param locale
	 *            설정파일의 locale
	 * @param resourceLoader
	 *            설정파일의 ResourceLoader
	 * @param fileEncoding
	 *            설정파일의 인코딩
	 * @return 로딩 결과{@link Boolean}
	 */
	private boolean loadProperty(
			final String filename,
			final Locale locale,
			final ResourceLoader resourceLoader,
			final String fileEncoding) {
		try {
			Enumeration<URL> urls = resourceLoader.getUrls(filename);
			// Every matching URL on the classpath is merged into the same locale map, so a later
			// file overwrites an earlier file's keys. True is returned even if every file is
			// empty.
			if (urls != null && urls.hasMoreElements()) {
				URL url;
				while (urls.hasMoreElements()) {
					url = urls.nextElement();
					log.debug(url.getFile());

					Properties props = new Properties();
					// load properties from original message file
					InputStream in = url.openStream();
					try {
						props.load(in);
					} finally {
						in.close();
					}
					// convert if properties was loaded
					if (props.size() > 0) {
						convertMessage(props, locale, fileEncoding);
					}
					// A file on the file system is watched for changes; one inside a jar is not.
					File file = FileUtils.toFile(url);
					if (file != null) {
						addReloadableFile(getReloadableFile(file.getPath(), file.lastModified(), false));
					}
				}
				log.debug("MessageFile( " + filename + ") is loaded. " + "Locale(" + locale + ")");
				return true;
			}
		} catch (IOException except) {
			log.debug("failed to load properties from " + filename + " of Locale(" + locale + ")");
		}
		return false;
	}

	/**
	 * message(raw string)를 시스템에 설정된 인코딩으로 인코딩한다.
	 * properties파일은 ISO-8859-1로 인코딩된 string을 로딩하기 때문에
	 * 문자열을 원하는 인코딩 형태로 인코딩 하기 위해서는 문자열을 ISO-8859-1으로 decode해야 한다. 그리고 다시
	 * 원하는 인코딩으로 encode하면 된다.
	 * 
	 * @param props
	 *            파일에서 읽은 프로퍼티
	 * @param locale
	 *            메세지에 해당되는 로케일
	 * @param encoding
	 *            메세지의 인코딩
	 */
	private void convertMessage(
			final Properties props,
			final Locale locale,
			final String encoding) {
		Properties languageProperties = messageMap.get(locale);

		if (languageProperties == null) {
			languageProperties = new Properties();
			messageMap.put(locale, languageProperties);
		}

		String key = null;
		try {
			Enumeration names = props.propertyNames();
			while (names.hasMoreElements()) {
				key = (String) names.nextElement();

				String value = props.getProperty(key);
				// Properties.load reads bytes as ISO-8859-1, so each byte becomes one char.
				// Re-reading those bytes in the file encoding rejoins them; a three-byte UTF-8
				// Hangul syllable becomes one char again.
				String convertedMessage = new String(value.getBytes("ISO-8859-1"), encoding);

				languageProperties.put(key, convertedMessage);
			}
		} catch (UnsupportedEncodingException ex) {
			// An unsupported encoding ends the loop. Only the failing key is stored raw, and the
			// remaining keys of this file are not copied.
			log.info("failed to encode raw message '" + props.getProperty(key) + "' of key '" + key
					+ "' by charset " + encoding, ex);

			languageProperties.put(key, props.getProperty(key));
		}
	}

	/**
	 * <class>MessageManager</class> 를 구성하는 메시지 프로퍼티 파일에 대한 데이터를 가진다.
	 * <p>
	 * 3개의 messages_ko.properties messages_en.properties messages_ja.properties
	 * 파일은 ReloadableFile 객체를 하나 가진다.
	 * 
	 */
	class ReloadableMessageFile extends ReloadableFile {
		public ReloadableMessageFile(String fullPath, long lastModified, boolean classPath) {
			super(fullPath, lastModified, classPath);

			// remove locale info from messages filename
			name = FilenameUtils.getFullPath(name) + FilenameUtils.getBaseName(name);
			// Strips the file's own locale suffix, so "messages_ko_KR" and "messages_en" both
			// become "messages", the name reload loads again for every locale.
			for (Locale locale : availableLocales) {
				if (locale.toString().length() > 0 && name.endsWith("_" + locale)) {
					name = name.substring(0, name.length() - locale.toString().length() - 1);
					break;
				}
			}
		}
	}
}
