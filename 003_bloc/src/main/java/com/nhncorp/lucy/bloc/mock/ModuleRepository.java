package com.nhncorp.lucy.bloc.mock;

/**
 * Holds only the module name; the path settings given to the Builder are ignored, and the
 * DEFAULT_* constants are not read by this class.
 */
@Deprecated
public final class ModuleRepository {

	public static final String DEFAULT_TARGET_PATH = "target/classes";
	public static final String DEFAULT_REPOSITORY_PATH = "test/repository";
	public static final String DEFAULT_PROPERTIES_PATH = "module.properties";

	private String moduleName;


	/**
	 * ModuleRepository를 생성하기 위한 Builder
	 * 
	 */
	@Deprecated
	public static class Builder {

		private final String moduleName;

		/**
		 * Builder의 생성자
		 * 
		 * @param moduleName
		 *            모듈의 이름
		 */
		@Deprecated
		public Builder(String moduleName) {
			this.moduleName = moduleName;
		}

		/**
		 * 지정한 경로는 사용되지 않는다.
		 */
		public Builder target(String targetPath) {
			return this;
		}

		/**
		 * 지정한 경로는 사용되지 않는다.
		 */
		public Builder repository(String repositoryPath) {
			return this;
		}

		/**
		 * 지정한 경로는 사용되지 않는다.
		 */
		public Builder properties(String propertiesPath) {
			return this;
		}

		/**
		 * ModuleRepository 리턴한다.
		 */
		@Deprecated
		public ModuleRepository build() throws Exception {
			// Never fails in practice, though it declares Exception.
			return new ModuleRepository(this);
		}
	}

	private ModuleRepository(Builder builder) {
		this.moduleName = builder.moduleName;
	}

	/**
	 * 모듈의 이름을 반환한다.
	 */
	public String getPath() {
		return moduleName;
	}

	@Override
	public String toString() {
		return getPath();
	}
}
