/*
 * Base class of the table models. It holds the row id and helpers for splitting text lists,
 * formatting dates and running link actions. performAction maps a numeric link type to one
 * ActivityMain call, and runLinkById loads a LinksModel and feeds its fields into performAction.
 */
package de.mivalin.bewussttv.theme;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import de.mivalin.bewussttv.ActivityMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Model {
  protected static String TAG = "Model";

  public static String empty = "";
  public static String[] noColumns = new String[0];
  public static String[] noTypes = new String[0];

  public long id = 0;

  List<String> splitList(String input){
    // Removes every space, then splits on commas: "3, 5,7" gives [3, 5, 7], and an empty input
    // gives a list holding one empty string. input must not be null. The result is a new
    // ArrayList, so callers can change it.
    return new ArrayList<String>(Arrays.asList(input.replace(" ", "").split(",")));
  }

  private void performLink(ActivityMain callback, LinksModel link){
    // Links have no video or file column, so an empty video and file 0 are passed.
    performAction(callback, link.type, link.title, link.dialog, link.content, link.web, "", 0, link.account, link.email, link.subject);
  }

  public void performAction(ActivityMain callback, final int type, final String title, final String dialog, final long content, final String web, final String video, final long file, final String account, final String email, final String subject){
    switch(type){
      // link types that open a web address
      case 460:
      case 461:
      case 462:
      case 463:
      case 464:
      case 465:
      case 466:
      case 467:
      case 468:
      case 469:
      case 472:
      case 481:
      case 487:
      case 488:
      case 489:
        callback.openWebUrl(web);
        break;
      case 471:
        callback.openPaypal(account);
        break;
      case 479:
        callback.sendEmail(email, subject);
        break;
      case 480:
        callback.sendContentRequest(content);
        break;
      // link types that download a file
      case 482:
      case 483:
      case 484:
        callback.startDownloadWithPermission(file);
        break;
      case 485:
        callback.openYoutube(video);
        break;
      case 486:
        callback.showMessageDialog(title, dialog);
        break;
      // Any other type is only logged: nothing is called and nothing is thrown.
      default:
        Log.e(TAG, "unimplemented or invalid action/link type:" + type + ")");
        break;
    }
  }

  public void runLinkById(ActivityMain callback, long id){
    LinksModel link = new LinksModel(callback, id);
    performLink(callback, link);
  }

  String formatDate(Context context, int time) {
    // The value is widened to long before multiplying, because 1,700,000,000 seconds times 1000
    // would overflow an int. The multiply turns seconds into the milliseconds that DateFormat
    // expects.
    long dateTime = time;
    dateTime *= 1000;
    return DateFormat.getDateFormat(context).format(dateTime);
  }

}
