// Stand-in for the JPush Android client SDK (cn.jpush.android.api): no registry serves it under this package.
// The app passes no callback, so none of its members is called.
package cn.jpush.android.api;

public interface TagAliasCallback {
}
