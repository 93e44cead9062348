/*
 * Contract for scanning a module into ModuleInfo entries, failing with BlocException.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;

import java.util.List;

public interface ModuleScanner {

    List<ModuleInfo> scan() throws BlocException;

}
