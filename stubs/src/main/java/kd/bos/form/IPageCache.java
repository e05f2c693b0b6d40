// Stand-in for the host platform's page cache: text values a plug-in keeps for its open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
