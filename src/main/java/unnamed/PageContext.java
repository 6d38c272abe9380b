package unnamed;

import org.codehaus.jackson.annotate.JsonRawValue;

/**
 * The page data handed to a content page as __PLUK_DATA__. mcc and mnc are null when unknown;
 * storage is the JSON the page stored earlier, written as it is.
 */
public class PageContext {
    public String _glue;
    public String _language;
    public String lib;
    public String arn;
    public String cdn;
    public String platform;
    public String platformVersion;
    public String version;
    public String variant;
    public Integer mcc;
    public Integer mnc;
    public PageFeatures features;
    public PageUser user;
    public int count;
    public String opid;
    public String pid;
    public String src;
    public String data;
    @JsonRawValue
    public String storage;
}
