package com.nhncorp.lucy.common.support.suite;

import com.nhncorp.lucy.common.support.TestRunner;

import org.junit.runner.RunWith;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Run by TestRunnerTest, not by the build: its cases are the test classes of this package, less
 * SkippedCase, plus the one named by SuiteClasses.
 */
@RunWith(TestRunner.class)
@TestRunner.SuitePackage
@SuiteClasses(FirstCase.class)
@TestRunner.Excludes(SkippedCase.class)
@TestRunner.Works(RecordingAddon.class)
@TestRunner.Properties("configFile = sample.xml")
public class SampleSuite {
}
