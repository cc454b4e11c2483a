package nxd.data;

/**
 * The mobile configuration template, kept Base64 encoded in mobile_config like the block pages.
 */
public class MobileConfigData extends FirstData {
    public String template = "";

    @Override
    public void sanitize() {
        // Same encoding as the block pages. decode() must only see the stored form.
        template = BlockPageData.encode(template);
    }

    public void decode() {
        template = BlockPageData.decode(template);
    }
}
