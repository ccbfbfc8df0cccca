/*
 * Sends a phone number, encoded by TextUtil.encodePhone, as a query parameter to a
 * password-retrieval URL through HttpRequest, which receives this object so it can reach the
 * ServerConnection via getClientOf.
 */
package unnamed;

public class PasswordRecovery {
   private ServerConnection client;

   public PasswordRecovery(ServerConnection client) {
      this.client = client;
   }

   /**
    * Gives the HttpRequest the callback that receives the answer.
    */
   static ServerConnection getClientOf(PasswordRecovery obj) {
      return obj.client;
   }

   public void requestPasswordSms(String msisdn) {
      msisdn = TextUtil.encodePhone(msisdn);
      String uri = "http://www.messenger.example/services/dbrequests/retrievePasswordSMS.php?" + "phonenumber=" + msisdn;
      (new HttpRequest(this, null)).send(uri);

   } // requestPasswordSms
} // unnamed.PasswordRecovery
