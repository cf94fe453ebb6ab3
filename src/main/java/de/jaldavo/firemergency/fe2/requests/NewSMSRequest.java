/*
 * Holds one outgoing SMS job: the message text, recipient numbers, login email and password, a
 * user, a fallback mode and an optional customer account. Only setRecipients rewrites numbers into
 * international form; all constructors store recipients exactly as given. isValidRequest decides
 * whether the text, recipients, email and password are all present. getModeSmsCall substitutes SMS
 * when no mode was set.
 */
package de.jaldavo.firemergency.fe2.requests;

import de.jaldavo.firemergency.fe2.requests.sms.CustomerSmsAccount;
import de.jaldavo.firemergency.push.data.enums.EFallbackMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewSMSRequest {

    private String text;
    private List<String> recipients;
    /**
     * Defaults apply to every constructor: not a demo, and high quality on, until the setters
     * change them.
     */
    private boolean isDemo = false;
    private boolean highQuality = true;

    private String email;
    private String pw;
    private String user;
    private EFallbackMode modeSmsCall;
    private CustomerSmsAccount customerSmsAccount;

    public NewSMSRequest() {

    }

    public NewSMSRequest(String text, String recipient) {
        this.text = text;
        // Arrays.asList gives a fixed-size list, so adding to or removing from the returned
        // recipients throws UnsupportedOperationException; the number is not prefixed.
        this.recipients = Arrays.asList(recipient);
    }

    public NewSMSRequest(String text, List<String> recipients) {
        this.text = text;
        this.recipients = recipients;
    }

    /**
     * The test credentials land in email and pw, the two fields isValidRequest also requires.
     */
    public NewSMSRequest(String text, List<String> recipients, String testEmail, String testPw) {
        this.text = text;
        this.recipients = recipients;
        this.email = testEmail;
        this.pw = testPw;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        // The given list is replaced by a new list with prefixed numbers.

        //Nummern ohne internationale Vorwahl bekommen 0049
        List<String> internationalizedRecipient = new ArrayList<>();
        // Traced examples: "+49171" and "0049171" pass unchanged, "0171" becomes "0049171" because
        // only the first zero is replaced, and "171" becomes "0049171". The list and its elements
        // must be non-null.
        for(String r : recipients) {
            if(r.startsWith("00") || r.startsWith("+"))
                internationalizedRecipient.add(r);
            else if (r.startsWith("0"))
                internationalizedRecipient.add(r.replaceFirst("0", "0049"));
            else
                internationalizedRecipient.add("0049"+r);
        }
        // The caller's list is left untouched; this request keeps the new list.
        this.recipients = internationalizedRecipient;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPw() {
        return pw;
    }

    public void setPw(String pw) {
        this.pw = pw;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    public EFallbackMode getModeSmsCall() {
        // A missing mode falls back to SMS, so this getter never returns null, although toString
        // prints the raw field and may show null.
        if (modeSmsCall == null)
            return EFallbackMode.SMS;
        return modeSmsCall;
    }

    public void setModeSmsCall(EFallbackMode modeSmsCall) {
        this.modeSmsCall = modeSmsCall;
    }

    public CustomerSmsAccount getCustomerSmsAccount() {
        return customerSmsAccount;
    }

    public void setCustomerSmsAccount(CustomerSmsAccount customerSmsAccount) {
        this.customerSmsAccount = customerSmsAccount;
    }

    @Override
    public String toString() {
        return "NewSMSRequest{" +
                "text='" + text + '\'' +
                ", recipients=" + recipients +
                ", isDemo=" + isDemo +
                ", highQuality=" + highQuality +
                ", email='" + email + '\'' +
                ", pw='" + pw + '\'' +
                ", user='" + user + '\'' +
                ", modeSmsCall=" + modeSmsCall +
                ", customerSmsAccount=" + customerSmsAccount +
                '}';
    }

    /**
     * All four checks always run. Any one of them failing makes the result false. Blank means
     * null, empty or whitespace only, so a text of "   " is rejected.
     */
    public boolean isValidRequest() {
        boolean valid = true;
        if(!StringUtils.isNotBlank(text)) valid = false;
        if(this.recipients == null || recipients.isEmpty()) valid = false;
        if(!StringUtils.isNotBlank(email)) valid = false;
        if(!StringUtils.isNotBlank(pw)) valid = false;
        return valid;
    }
}
