// Stand-in for the host's SAL API: only the members the plug-in calls.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
