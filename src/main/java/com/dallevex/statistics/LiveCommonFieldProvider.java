package com.dallevex.statistics;

import java.util.Map;

/** The live fields added to every live event of LiveStaticsicsSdk. */
public interface LiveCommonFieldProvider {
    Map<String, String> getLiveCommonField();
}
