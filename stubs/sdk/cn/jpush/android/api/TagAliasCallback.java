// Stand-in for the JPush Android client SDK (cn.jpush.android.api): no registry serves it under this package.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
