/*
 * Lets a Unity screen get a profile picture from the camera or the gallery, cropped and saved as
 * two JPEGs. onCreate reads the "roleId", "savePath" and "type" extras and starts either the
 * camera (PHOTO_HRAPH) or the gallery picker (PHOTO_ZOOM). onActivityResult sends either result to
 * the crop activity through startPhotoZoom. The crop result (PHOTO_RESULT) is saved by
 * saveBitmapAsBigPic and then saveBitmapAsSmallPic. Unity is then told the base file name, and the
 * activity finishes. m_FileName is static, so every instance shares it.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity
{

  public static final String  IMAGE_UNSPECIFIED = "image/*";

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell which step
   * of the capture, pick and crop chain has returned.
   */
  public static final byte    PHOTO_HRAPH       = 1;                    //拍照

  public static final byte    PHOTO_ZOOM        = 2;                    //缩放 
  
  public static final byte    PHOTO_RESULT      = 3;                    //结果

  /**
   * Used both as the default "type" extra and as the cancelled result code (0, the value of
   * Activity.RESULT_CANCELED).
   */
  public static final byte    NONE              = 0;
  
  public static final byte    CAPTURETYPE_CAMERA = 1;
  
  public static final byte    CAPTURETYPE_PHOTO  = 2;
  
  /**
   * Appended to the file name, so the small image is saved as "<name>_0.jpg" and the big one as
   * "<name>_1.jpg".
   */
  public static final byte    IMAGE_TYPE_SMALL   = 0;
  
  public static final byte    IMAGE_TYPE_BIG     = 1;
  
  /**
   * Set from the "roleId" extra in onCreate; if the extra is absent it is null and the files
   * become "null_0.jpg" and "null_1.jpg".
   */
  public             static String    m_FileName       = "image";
  
  /**
   * Joined directly to the file name with no separator, so it must end with one: "/sdcard/x/" +
   * "7" + "_1.jpg".
   */
  public               String    m_SavePath = "";

  public               String    m_RefreshPath = "file://" + Environment.getExternalStorageDirectory();
  
  /**
   * Asks the media scanner to index the DCIM directory, with no MIME types and no completion
   * callback.
   */
  public void allRefresh()
  {
  	//为文件创建媒体索引
  	MediaScannerConnection.scanFile(this, 
  											new String[] { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() }, 
  											null, 
  											null);
  }
  
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  	// Cleared before any branch runs, so it is reset even when the result is a cancel.
  	BaseActivity.isPause = false;
  	
    //result is not correct
    if (resultCode == NONE)
    {
    	finish();
    	return;
    }

    //capture photo
    if (PHOTO_HRAPH == requestCode)
    {
      // The camera wrote to temp.jpg via EXTRA_OUTPUT and may return a null Intent, so this branch
      // runs before the data null check.
      allRefresh();
      //设置文件保存路径
      File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
      startPhotoZoom(Uri.fromFile(picture));
    }

    if (data != null)
    {
      //read photo
      if (requestCode == PHOTO_ZOOM)
      {
        allRefresh();
        // The picked image's content URI goes straight to the crop step.
        startPhotoZoom(data.getData());
      }
      else if (requestCode == PHOTO_RESULT)
      {
        //得到裁剪结果
        Bitmap result = data.getParcelableExtra("data");
        // A failure while saving finishes the activity without notifying Unity, as a cancelled
        // pick does.
        try
        {
          // If the crop returned no bitmap, copy throws and the catch finishes the activity. The
          // big save must run first because saveBitmapAsSmallPic may recycle this bitmap.
          Bitmap bmp = result.copy(Bitmap.Config.RGB_565,true);
          saveBitmapAsBigPic(bmp);
          saveBitmapAsSmallPic(bmp);
          
        }
        catch (Exception ex)
        {
          finish();
          return;
        }

        //set ui image source
        if (UnityPlayer.currentActivity != null)
        {
          // The message carries only the base name; the two files are in m_SavePath with the
          // "_0"/"_1" suffixes.
          UnityPlayer.UnitySendMessage("UI_PhotoUpload", "OnCaptureTextureResult", m_FileName);
        }

        finish();

      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //find the extra configs
    m_FileName = this.getIntent().getStringExtra("roleId");
    m_SavePath = this.getIntent().getStringExtra("savePath");
    // If the type is missing or unknown, no activity is started and this one stays open until the
    // back key finishes it.
    byte type = this.getIntent().getByteExtra("type", NONE);
    Intent intent;

    if (type == CAPTURETYPE_CAMERA)
    {
      //menu select photo
      intent = new Intent("android.media.action.IMAGE_CAPTURE");
      // The same root-level temp.jpg path is rebuilt in the PHOTO_HRAPH branch of
      // onActivityResult.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));

      //start camera activity
      startActivityForResult(intent, PHOTO_HRAPH);
    }
    else if (type == CAPTURETYPE_PHOTO)
    {
      //menu select local photo
      intent = new Intent(Intent.ACTION_PICK, null);
      intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);

      //start photo activity
      startActivityForResult(intent, PHOTO_ZOOM);
    }
  }
  
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes, since repeat count 0 excludes auto-repeat; the event
		// still reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

  /**
   * Upscales only when the image is under 270x300 on both axes, with separate factors, so the
   * aspect ratio can change: 135x100 gives scaleX 2 and scaleY 3, making 270x300. A 200x400 image
   * is saved unscaled. It writes JPEG quality 85 to "<name>_1.jpg", replacing any existing file.
   */
  public void saveBitmapAsBigPic(Bitmap bmp) throws Exception
  {
    int w = bmp.getWidth();
    int h = bmp.getHeight();
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    if(w < 270 && h < 300)
    {
    	scaleX = 270.0f / w;
    	scaleY = 300.0f / h;    	
    	Matrix matrix = new Matrix();
    	matrix.postScale(scaleX, scaleY);
    	bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);

    // Creates the save directory if missing before the file inside it is created.
    File file = new File(m_SavePath);

    if (!file.exists())
    {
      file.mkdirs();
    }

    file = new File(m_SavePath + m_FileName + "_" + IMAGE_TYPE_BIG + ".jpg");

    if (file.exists())
    {
      file.delete();
    }

    file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);

    // On a write failure, both streams are closed and the exception is rethrown so
    // onActivityResult finishes.
    try
    {
      fos.write(baos.toByteArray());
      baos.flush();
      baos.close();
      fos.flush();
      fos.close();
    }
    catch (Exception ex)
    {
      try
      {
        baos.close();
      }
      catch (Exception ex1)
      {
      }

      try
      {
        fos.close();
      }
      catch (Exception ex1)
      {
      }
      throw ex;

    }
  }

  /**
   * Scales to exactly 90x100 whenever either side reaches that size: 270x300 uses 1/3 on both
   * axes. 95x50 uses scaleX 90/95 and scaleY 2, so it is stretched to 90x100. The result is
   * written as "<name>_0.jpg".
   */
  public void saveBitmapAsSmallPic(Bitmap bmp) throws Exception
  {

    int w = bmp.getWidth();
    int h = bmp.getHeight();
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    
    // only shrink images that are not already below the small size
    if(w >= 90 || h >= 100)
    {
        scaleX = 90.0f / w;
        scaleY = 100.0f / h;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap smallBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        // Frees the bitmap passed in by onActivityResult once the scaled copy exists; it is only
        // freed when scaling happened.
        bmp.recycle();
        bmp = smallBmp;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);

    File file = new File(m_SavePath);

    if (!file.exists())
    {
      file.mkdirs();
    }

    file = new File(m_SavePath + m_FileName + "_" + IMAGE_TYPE_SMALL + ".jpg");

    if (file.exists())
    {
      file.delete();
    }
    
    file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);

    try
    {
      fos.write(baos.toByteArray());
      baos.flush();
      baos.close();
      fos.flush();
      fos.close();
    }
    catch (Exception ex)
    {
      try
      {
        baos.close();
      }
      catch (Exception ex1)
      {
      }

      try
      {
        fos.close();
      }
      catch (Exception ex1)
      {
      }
      throw ex;

    }
  }

  /**
   * Starts the crop activity on the image at uri, asking for a 9:10 frame returned as a 270x300
   * bitmap. The aspect matches the size, since 270/300 = 9/10. The result comes back under
   * PHOTO_RESULT.
   */
  public void startPhotoZoom(Uri uri)
  {

    //crop photo
    Intent intent = new Intent("com.android.camera.action.CROP");

    //set crop data
    intent.setDataAndType(uri, IMAGE_UNSPECIFIED);

    //crop is view
    intent.putExtra("crop", true);

    //config scale
    intent.putExtra("aspectX", 9);
    intent.putExtra("aspectY", 10);

    //config out pic size
    intent.putExtra("outputX", 270);
    intent.putExtra("outputY", 300);

    intent.putExtra("scale", true);

    intent.putExtra("scaleUpIfNeeded", true);

    //set result to bmp
    // "return-data" puts the cropped bitmap in the "data" extra, which is read back in the
    // PHOTO_RESULT branch.
    intent.putExtra("return-data", true);

    //start cut
    startActivityForResult(intent, PHOTO_RESULT);

  }

}
