package app.api.response;

/**
 * The simple builder for replies that carry only a status (consumerlostpassword, consumerstamp,
 * consumerdispute): the checked JSON is the data.
 */
public class PasswordForm extends RawJsonResponseBuilder {
}
