package com.dallevex.statistics;

import java.util.Map;

/** Extra fields added to every report of LiveStatistics. */
public interface ParamProvider {
    Map<String, String> getParams();
}
