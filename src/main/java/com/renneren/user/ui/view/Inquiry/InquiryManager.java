package com.renneren.user.ui.view.Inquiry;

import com.renneren.entity.Inquiry;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;

/*---------------------------------------------------------------------------
 * FileName: InquiryManager
 * Description:
 * These classes allow to show inquiry functionality for the user to submit small form with details for
 * improving or rating his service experience.
 * -----------------------------------------------------------------------*/
public class InquiryManager {

    /*
    * @description: make API request to server to submit data from inquiry, notify main class.
    * */
    static void send(Inquiry inquiry, final InquiryDelegate delegate) {


        Communicator.sendPostRequest(Strings.INQUIRY_SAVE, inquiry.toString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                //A result of 1 means the inquiry was saved
                if (result != null && result.equals("1")) {
                    delegate.inquiryWasSent(true);
                } else {
                    delegate.inquiryWasSent(false);
                }
            }
        });

    }

    //Notify caller when inquiry was sent correctly (Server response) or connection error.
    public interface InquiryDelegate {
        void inquiryWasSent(boolean success);
    }
}
