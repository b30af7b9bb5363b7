/*
 * Exposes an image-based contact recognition engine to Cordova JavaScript through two actions,
 * "initialise" and "recognise". Initialising may first ask for storage and internet permissions,
 * then copies two data files from the app assets into external storage and starts the engine on
 * Cordova's thread pool. Recognising hands the image path to the engine, whose callbacks fill one
 * shared JSON object with contact fields and overwrite the image with a processed copy. The result
 * goes back to JavaScript only after both the text callback and the image callback have succeeded,
 * so initialise must have completed before recognise is called.
 */
package com.brarolia.gather.ocr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrofen.sdk.BCRSDK;
import com.pelrofen.sdk.ContactInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRPlugin extends CordovaPlugin
{
  private static final String LOG_TAG = "OCRPlugin";
  
  /**
   * Checked one by one in hasPermissions and requested together; initialisation goes ahead only
   * when every one is granted.
   */
  public static final String[] PERMISSIONS =
  {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.INTERNET
  };
  
  /**
   * Kept so that initialisation can resume with the same key after the asynchronous permission
   * prompt returns.
   */
  private String appkey;
  /**
   * Replaced on every execute call, so the permission, engine and recognition callbacks all answer
   * whichever call came last.
   */
  private CallbackContext callbackContext;
  /**
   * Rebuilt by each recognise call; filled by the text callback and sent once both flags below are
   * true.
   */
  private JSONObject        ocrData;
  private boolean           textRecognitionComplete,
                            imageProcessingComplete;
  
  /**
   * Executes the request.
   * 
   * @param action   The action to execute.
   * @param args     The exec() arguments.
   * @param callback The callback context used when calling back into JavaScript.
   * 
   * @return True if the action was valid, false otherwise.
   */
  @Override
  public boolean execute( String action, JSONArray args, CallbackContext callback )
  {
    LOG.d(LOG_TAG, "execute(" + action + ")");
    
    // Stored before any work so the asynchronous paths can reply later; a failure while reading
    // arguments still answers this call.
    this.callbackContext = callback;
    
    try
    {
      // Both actions expect their options as a JSON object in the first argument; a missing one
      // throws and is reported through the catch below.
      JSONObject jo = args.getJSONObject(0);
      
      if( action.equals("initialise") )
      {
        // The appKey field is itself a JSON string that is parsed again, e.g.
        // "{\"android\":\"k\"}" yields k.
        this.appkey = new JSONObject(jo.getString("appKey")).getString("android");
        
        if( hasPermissions() )
        {
          initialise(this.appkey);
        }
        else
        {
          LOG.d(LOG_TAG, "Requesting Permissions...");
          // The answer arrives in onRequestPermissionResult, which finishes initialisation there
          // or reports an error.
          cordova.requestPermissions(this, 0, PERMISSIONS);
        }
        
        return true;
      }
      
      if( action.equals("recognise") )
      {
        // language must be present as an integer, because it is unboxed for getLanguage; width and
        // height may be absent, and a null pair skips scaling.
        recognise(jo.getString("imageURL"), getLanguage((Integer)jo.opt("language")), (Integer)jo.opt("width"), (Integer)jo.opt("height"));
      
        return true;
      }
      
      // Returning false tells Cordova the action name is not recognised.
      return false;
    }
    
    catch( Throwable t )
    {
      LOG.e(LOG_TAG, "OCR Error", t);
      
      // Any failure is answered with a fixed message and execute still returns true, since the
      // action itself was valid.
      callback.error("Unexpected OCR Error");
    }
    
    return true;
  }
  
  @Override
  public void onRequestPermissionResult( int requestCode, String[] permissions, int[] grantResults )
    throws JSONException
  {
    LOG.d(LOG_TAG, "onRequestPermissionResult(" + requestCode + ")");
    
    // Starts as true, so an empty result array counts as granted; the loop stops at the first
    // refusal.
    boolean granted = true;
    
    for( int r : grantResults )
    {
      granted = ( r == PackageManager.PERMISSION_GRANTED );
      
      if( !granted )
        break;
    }
    
    if( granted )
      initialise(appkey);
    else
      callbackContext.error(-9999);
  }
  
  private void initialise( final String appkey )
  {
    LOG.d(LOG_TAG, "initialise()");
    
    // Copying files and starting the engine run off the calling thread; the engine's return value
    // is sent to JavaScript as the success result.
    this.cordova.getThreadPool().execute(new Runnable(){
      public void run()
      {
        try
        {
          File sdcard = new File(cordova.getActivity().getApplicationContext().
                                 getExternalFilesDir(null).getAbsolutePath() + "/bcrsdk/");
          
          // Creates the directory on first use, since the engine data files are copied into it
          // next.
          sdcard.mkdirs();
          
          File templateData = new File(sdcard, "IS_BCRAllTemplete.dat"),
               addressData  = new File(sdcard, "IS_BCRTemplete_AddressParse.dat");
          
          copyAssetData(templateData, "IS_BCRAllTemplete.dat");
          copyAssetData(addressData, "IS_BCRTemplete_AddressParse.dat");
          
          callbackContext.success(BCRSDK
            .getInstance()
            .InitEngine(cordova.getActivity().getApplicationContext(),
                        sdcard,
                        templateData.getAbsolutePath(),
                        addressData.getAbsolutePath(),
                        appkey,
                        null));
        }
        
        catch( Throwable t )
        {
          LOG.e(LOG_TAG, "OCR Error", t);
          
          callbackContext.error("Unexpected OCR Error");
        }
      }});
  }
  
  private void recognise( final String imageURL, final int language, final Integer width, final Integer height )
    throws Exception
  {
    LOG.d(LOG_TAG, "recognise(" + imageURL + ", " + language + ", " + width + ", " + height + ")");
    
    this.textRecognitionComplete = this.imageProcessingComplete = false;
    this.ocrData                 = new JSONObject();

    final String imagePath = new File(new URI(imageURL)).getAbsolutePath();
    
    // The three callbacks run after this call returns; this call's own result only reports whether
    // recognition could be started.
    int result = BCRSDK.getInstance().RecognizeCard(imagePath, new int[] {language}, true, false, new BCRSDK.ResultCallback() {
      public boolean onRecognize( int code, ContactInfo info )
      {
        if( code == 0 )
        {
          try
          {
            LOG.d(LOG_TAG, "Text Recognition Complete: " + info);

            // Defaults make the name keys present even when no name item is found.
            ocrData.put("firstName", "");
            ocrData.put("middleName", "");
            ocrData.put("lastName", "");
            ocrData.put("nickName", "");

            JSONArray phones    = new JSONArray(),
                      emails    = new JSONArray(),
                      urls      = new JSONArray(),
                      companies = new JSONArray(),
                      addresses = new JSONArray(),
                      ssnsps    = new JSONArray(),
                      instmsgs  = new JSONArray();
            JSONObject item;

            // Each item's numeric type picks a cast and the JSON list it goes into; types with no
            // case are dropped, and a later name or nickname item overwrites an earlier one.
            for( ContactInfo.ContactItem i : info.getItems() )
            {
              switch( i.type )
              {
                case 1:
                  ContactInfo.NameItem name = (ContactInfo.NameItem)i;
                  ocrData.put("firstName",  rationalise(name.getFirstName()));
                  ocrData.put("middleName", rationalise(name.getMiddleName()));
                  ocrData.put("lastName",   rationalise(name.getLastName()));
                  break;

                case 4:
                  ContactInfo.CompanyItem company = (ContactInfo.CompanyItem)i;
                  item = new JSONObject();
                  item.put("name",       rationalise(company.getCompany()));
                  item.put("jobTitle",   rationalise(company.getTitle()));
                  item.put("department", rationalise(company.getDepartment()));
                  companies.put(item);
                  break;

                case 11:
                  ocrData.put("nickName", rationalise(i.getValue()));
                  break;

                case 2:
                  item = new JSONObject();
                  item.put("label", rationalise(i.getLabel()));
                  item.put("value", rationalise(i.getValue()));
                  emails.put(item);
                  break;

                case 7:
                  item = new JSONObject();
                  item.put("label", rationalise(i.getLabel()));
                  item.put("info",  rationalise(i.getValue()));
                  instmsgs.put(item);
                  break;

                case 6:
                  item = new JSONObject();
                  item.put("label", rationalise(i.getLabel()));
                  item.put("value", rationalise(i.getValue()));
                  urls.put(item);
                  break;

                case 5:
                  ContactInfo.AddressItem address = (ContactInfo.AddressItem)i;
                  item = new JSONObject();
                  item.put("label",        rationalise(address.getLabel()));
                  item.put("addressLine1", rationalise(address.getStreet()));
                  item.put("addressLine2", "");
                  item.put("town",         rationalise(address.getCity()));
                  item.put("county",       rationalise(address.getProvince()));
                  item.put("postCode",     rationalise(address.getPostCode()));
                  item.put("countryDesc",  rationalise(address.getCountry()));
                  item.put("fullAddress",  rationalise(address.getAddress()));
                  addresses.put(item);
                  break;

                case 3:
                  item = new JSONObject();
                  // A "MOBILE" label is reported as "CELL"; every other label passes through
                  // unchanged.
                  item.put("label", ("MOBILE".equals(i.getLabel()) ? "CELL" : rationalise(i.getLabel())));
                  item.put("value", rationalise(i.getValue()));
                  phones.put(item);
                  break;

                case 9:
                  item = new JSONObject();
                  // The raw subtype number is passed on unmapped, and account is always empty.
                  item.put("type",    i.getSubType());
                  item.put("account", "");
                  item.put("url",     rationalise(i.getValue()));
                  ssnsps.put(item);
                  break;
              }
            }

            ocrData.put("phoneNos",                   phones);
            ocrData.put("emailAddresses",             emails);
            ocrData.put("urls",                       urls);
            ocrData.put("companies",                  companies);
            ocrData.put("addresses",                  addresses);
            ocrData.put("socialNetworkingServices",   ssnsps);
            ocrData.put("instantMessagingServices",   instmsgs);
            ocrData.put("rotateAngle",                info.getRotation());

            textRecognitionComplete = true;

            // Sends nothing yet if the processed image has not been written; the second callback
            // to succeed sends the result.
            ocrSuccess();
          }

          catch( Exception e )
          {
            // -9998 marks a failure while building the JSON, as opposed to a non-zero engine code.
            ocrFailure(-9998);
          }
        }

        else
        {
          ocrFailure(code);
        }

        return true;
      }

      public boolean onReceivePrecisedResult( int returnType, ContactInfo contactInfo )
      {
        LOG.d(LOG_TAG, "Precise Text Recognition Complete");

        return true;
      }

      public boolean onImageProcessed( int code, String processedImagePath )
      {
        if( code == 0 )
        {
          LOG.d(LOG_TAG, "Image Processing Complete: " + processedImagePath);

          FileOutputStream out = null;

          try
          {
            // After decoding, the options hold the original width and height, which decide the
            // orientation used below.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap img;

            img = BitmapFactory.decodeFile(processedImagePath, opt);

            // The target box is turned to match the image, e.g. width 800 and height 600 on a
            // 600x900 portrait image give 600x800.
            if( ( width != null ) && ( height != null ) )
              img = Bitmap.createScaledBitmap(img,
                                              ( opt.outWidth > opt.outHeight ? width : height ),
                                              ( opt.outWidth > opt.outHeight ? height : width ), true);

            // Overwrites the caller's original image file with the processed one.
            out = new FileOutputStream(imagePath);

            // Only a URL ending in "jpg", in any case, gives JPEG; ".jpeg" or any other ending
            // gives PNG, both at quality 100.
            img.compress(( imageURL.toLowerCase().endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG ), 100, out);
            imageProcessingComplete = true;

            ocrSuccess();
          }
      
          catch( Exception e )
          {
            // -9997 marks a failure while decoding, scaling or saving the processed image.
            ocrFailure(-9997);
          }
      
          finally
          {
            // A failure on close is ignored, so it cannot turn a success already reported into an
            // error.
            try
            {
              if( out != null )
                out.close();
            }
            
            catch( Exception e ){}
          }
        }
      
        else
        {
          ocrFailure(code);
        }

        return true;
      }});
    
    // A non-zero start result is passed to JavaScript as the error code.
    if( result != 0 )
      ocrFailure(result);
  }
  
  private void copyAssetData( File dst, String src )
    throws Exception
  {
    // An existing file with content is left as it is; a missing or empty one is copied from the
    // assets.
    if( dst.exists() && ( dst.length() != 0 ) )
      return;
      
    InputStream is = null;
    FileOutputStream os = null;
    
    try
    {
      is = cordova.getActivity().getApplicationContext().getAssets().open(src);
      os = new FileOutputStream(dst);
      
      // Only the len bytes read each time are written, so a short final read copies no stale
      // bytes.
      byte[] buff = new byte[1024];
      int len;
      
      while( ( len = is.read(buff) ) != -1 )
      {
        os.write(buff, 0, len);
      }
    }
    
    finally
    {
      // Each stream is closed in its own try, so a failed close of the output still closes the
      // input; errors from opening or copying still reach initialise's catch.
      try
      {
        if( os != null )
          os.close();
      }
      
      catch( Exception e ){}
      
      try
      {
        if( is != null )
          is.close();
      }
      
      catch( Exception e ){}
    }
  }
  
  private boolean hasPermissions()
  {
    for( String permission : PERMISSIONS )
    {
      if( !cordova.hasPermission(permission) )
        return false;
    }
    
    return true;
  }
  
  private void ocrSuccess()
  {
    // Both flags are needed, which makes the order of the text and image callbacks irrelevant.
    if( !textRecognitionComplete || !imageProcessingComplete )
      return;
    
    callbackContext.success(ocrData);
  }
  
  private void ocrFailure( int code )
  {
    callbackContext.error(code);
  }
  
  /**
   * Maps the plugin's language numbers 1 to 16 to SDK language codes; any other number maps to
   * English.
   */
  private int getLanguage( int lcid )
  {
    int applang;

    switch( lcid )
    {
      case 1:
          applang = BCRSDK.ISLangOpt_Chinese_Simp;
          break;

      case 2:
          applang = BCRSDK.ISLangOpt_Chinese_Trad;
          break;

      case 3:
          applang = BCRSDK.ISLangOpt_Japanese;
          break;

      case 4:
          applang = BCRSDK.ISLangOpt_Korean;
          break;

      case 5:
          applang = BCRSDK.ISLangOpt_French;
          break;

      case 6:
          applang = BCRSDK.ISLangOpt_Spanish;
          break;

      case 7:
          applang = BCRSDK.ISLangOpt_Portuguese;
          break;

      case 8:
          applang = BCRSDK.ISLangOpt_German;
          break;

      case 9:
          applang = BCRSDK.ISLangOpt_Italian;
          break;

      case 10:
          applang = BCRSDK.ISLangOpt_Dutch;
          break;

      case 11:
          applang = BCRSDK.ISLangOpt_Swedish;
          break;

      case 12:
          applang = BCRSDK.ISLangOpt_Finnish;
          break;

      case 13:
          applang = BCRSDK.ISLangOpt_Danish;
          break;

      case 14:
          applang = BCRSDK.ISLangOpt_Norwegian;
          break;

      case 15:
          applang = BCRSDK.ISLangOpt_Hungarian;
          break;

      case 16:
          applang = BCRSDK.ISLangOpt_Russia;
          break;

      default:
          applang = BCRSDK.ISLangOpt_English;
          break;
    }

    return applang;
  }
  
  private String rationalise( String str )
  {
    // Null becomes an empty string because org.json's put with a null value removes the key
    // instead of storing it.
    if( str == null )
      return "";
    
    return str;
  }
}
