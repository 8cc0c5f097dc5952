/*
 * Decodes drawable resources into Bitmap objects and keeps most of them in static fields, so each
 * getter decodes its image on the first call and returns the same instance afterwards. Menu-button
 * icons are not cached: they test a bit pattern in MainActivity.showLast and either delegate to
 * BitmapIcons or decode a fresh bitmap on every call. The battery indicator is built on demand.
 * Each call decodes a fresh base and reuses cached border and background layers, reading charge
 * state and level from MainActivity fields. It stacks the layers with drawOverlays, which tints
 * them with one colour, or mergeBitmaps, which keeps their own colours.
 */
package my.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import neo.maruglobal.R;

/**
 * Holds only static state and methods; the cached fields are package-visible, so other code in
 * my.dialog can read or replace them without going through the getters.
 */
public class IconBitmaps {

  /**
   * Large icons, each filled on first use by its getBig* method through AppUtils.decodeRawBitmap
   * rather than BitmapFactory.
   */
  static Bitmap bigComp;
  static Bitmap bigUkn;
  static Bitmap bigEpub;
  static Bitmap bigFolder;
  static Bitmap bigImg;
  static Bitmap bigTxt;
  static Bitmap bigPdf;
  static Bitmap bigNew;

  /**
   * Plain file-type icons, decoded lazily by the matching getIcon* methods with default decode
   * options.
   */
  static Bitmap iconZip;
  static Bitmap iconText;
  static Bitmap iconImage;
  static Bitmap iconPdf;
  static Bitmap iconEpub;
  static Bitmap iconUkn;

  /**
   * Variants decoded from the drawables whose names end in _c, _d and _r; each has its own
   * null-checked getter and is decoded at most once while its field stays set.
   */
  static Bitmap iconZipC, iconTextC, iconImageC, iconPdfC, iconEpubC, iconUknC;
  static Bitmap iconZipD, iconTextD, iconPdfD, iconEpubD, iconUknD;
  static Bitmap iconZipR, iconTextR, iconImageR, iconPdfR, iconEpubR, iconUknR;
  static Bitmap iconFolder, iconFolderC, iconFolderD, iconFolderR;

  static Bitmap iconFolders;

  static Bitmap newFile;

  /* Checkmark */
  static Bitmap checkmark;

  /* Folder Icons */
  static Bitmap folderSmall;
  static Bitmap folderTiny;

  /* Folder2 Icons */
  static Bitmap iconFolderZip;
  static Bitmap iconFolderImage;
  static Bitmap iconFolderTxt;
  static Bitmap iconFolderPdf;
  static Bitmap iconFolderEpub;

  /* Battery */
  static Bitmap batteryBorder;
  /**
   * batteryBorder and batteryBackground are decoded mutable on the first renderBattery call and
   * afterwards are only drawn as source layers, never drawn onto, so caching them carries no marks
   * from one render to the next.
   */
  static Bitmap batteryBackground;
  /**
   * Index i holds the battery_n drawable for digit i; renderBattery indexes it with level % 10, or
   * with level itself when the level is a single digit.
   */
  static final int[] batteryPercentOnes = {
          R.drawable.battery_n0, R.drawable.battery_n1, R.drawable.battery_n2, R.drawable.battery_n3, R.drawable.battery_n4,
          R.drawable.battery_n5, R.drawable.battery_n6, R.drawable.battery_n7, R.drawable.battery_n8, R.drawable.battery_n9};
  /**
   * Index i holds the tens drawable for i, so level 74 gives index 7 and battery_n70; the level
   * 100 case and the 10 to 25 range pick their tens drawables directly instead of reading this
   * array.
   */
  static final int[] batteryPercentTens = {
          R.drawable.battery_n00, R.drawable.battery_n10, R.drawable.battery_n20, R.drawable.battery_n30, R.drawable.battery_n40,
          R.drawable.battery_n50, R.drawable.battery_n60, R.drawable.battery_n70, R.drawable.battery_n80, R.drawable.battery_n90};

  /**
   * Shared by every decode in renderBattery; only that method sets inMutable, and the other
   * getters pass no options at all.
   */
  static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

  /**
   * Returns a new composed bitmap for the current battery state, or null when batteryType is 0 or
   * any value other than 1 or 2. It is synchronized on the class, so only one render at a time
   * touches decodeOptions and the cached layers.
   */
  synchronized static Bitmap renderBattery(Context context, int color) {
    // Canvas can only draw into a mutable bitmap, and every result here is produced by drawing
    // onto r, so decodes must return mutable bitmaps.
    decodeOptions.inMutable = true;

    // Type 0 means no indicator; the check runs before any decoding, so nothing is allocated.
    if (MainActivity.batteryType == 0) {
      return null;
    }

    // The base is decoded anew on every call because the layers are drawn into it; reusing a
    // cached base would pile each render's overlays onto the previous ones.
    Bitmap r = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_base, decodeOptions);
    if (batteryBorder == null) {
      batteryBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_border, decodeOptions);
    }
    if (batteryBackground == null) {
      batteryBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_bg, decodeOptions);
    }

    if (MainActivity.lastSortK == 2) {  // Charging
      if (color != 0) {
        // With a colour, the background is tinted into r, then the charge symbol is merged on top
        // in its own colours.
        drawOverlays(r, color, batteryBackground);
        return mergeBitmaps(r, BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_charge, decodeOptions));
      }

      // With colour 0, background and charge symbol are both merged untinted, in that order, so
      // the charge symbol ends up on top.
      return mergeBitmaps(r, batteryBackground, BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_charge, decodeOptions));
    }

    // The same showLast test used for the themed icons: (showLast & 0xFF00) == 256 holds only when
    // bits 8 to 15 equal exactly 1, so 0x0103 passes and 0x0203 does not. Low and empty states
    // always use this colour, ignoring the colour argument.
    int color_not_charging = (MainActivity.showLast & 0xFF00) == 256 ? 0xFF660000 : 0xFFE52E2E;

    // Checked before the division below, so a zero maximum returns a tinted empty border instead
    // of throwing ArithmeticException.
    if (MainActivity.lastSortM == 0) {
      // No battery info available
      drawOverlays(r, color_not_charging, batteryBorder);
      return r;
    }

    // Integer percentage, truncated: lastSortL 37 with lastSortM 50 gives 3700 / 50 = 74, and 37
    // of 110 gives 33 rather than 33.6.
    int level = MainActivity.lastSortL * 100 / MainActivity.lastSortM;

    // Shape bands: above 75 full, 51 to 75 good, 26 to 50 warn, 6 to 25 bad, 5 or less border
    // only. Only the top three bands honour the caller's colour.
    if (MainActivity.batteryType == 1) {
      // Shape-based
      if (level > 25) {
        Bitmap bolt;
        if (level > 75) {
          bolt = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_full, decodeOptions);
        } else if (level > 50) {
          bolt = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_good, decodeOptions);
        } else {
          bolt = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_warn, decodeOptions);
        }
        // A non-zero colour tints border and shape into r; colour 0 keeps the drawables' own
        // colours through mergeBitmaps.
        if (color != 0) {
          drawOverlays(r, color, batteryBorder, bolt);
          return r;
        }
        return mergeBitmaps(r, batteryBorder, bolt);
      } else if (level > 5) {
        Bitmap bolt = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery_bad, decodeOptions);
        drawOverlays(r, color_not_charging, batteryBorder, bolt);
        return r;
      } else {
        // 5 percent or less draws only the tinted border, with no fill shape.
        drawOverlays(r, color_not_charging, batteryBorder);
        return r;
      }
    } else if (MainActivity.batteryType == 2) {
      // Text-based
      Resources res = context.getResources();
      // Full charge draws three digit layers, battery_n100, battery_n00 and battery_n0, all at the
      // origin, so the drawables themselves must place each digit.
      if (level == 100) {
        if (color != 0) {
          drawOverlays(r, color, batteryBorder,
                  BitmapFactory.decodeResource(res, R.drawable.battery_n100, decodeOptions),
                  BitmapFactory.decodeResource(res, R.drawable.battery_n00, decodeOptions),
                  BitmapFactory.decodeResource(res, R.drawable.battery_n0, decodeOptions));
          return r;
        }
        return mergeBitmaps(r,    // background
                batteryBorder,
                BitmapFactory.decodeResource(res, R.drawable.battery_n100, decodeOptions),
                BitmapFactory.decodeResource(res, R.drawable.battery_n00, decodeOptions),
                BitmapFactory.decodeResource(res, R.drawable.battery_n0, decodeOptions));
      } else if (level > 25) {
        // 26 to 99 percent: tens and ones come from the arrays, so 74 draws battery_n70 then
        // battery_n4, tinted when colour is non-zero.
        if (color != 0) {
          drawOverlays(r, color, batteryBorder,
                  BitmapFactory.decodeResource(res, batteryPercentTens[level / 10], decodeOptions),
                  BitmapFactory.decodeResource(res, batteryPercentOnes[level % 10], decodeOptions));
          return r;
        }
        return mergeBitmaps(r, batteryBorder,
                BitmapFactory.decodeResource(res, batteryPercentTens[level / 10], decodeOptions),
                BitmapFactory.decodeResource(res, batteryPercentOnes[level % 10], decodeOptions));
      } else if (level > 19) {
        // 20 to 25 percent uses battery_n20 directly; 23 draws battery_n20 and battery_n3, always
        // in color_not_charging.
        drawOverlays(r, color_not_charging, batteryBorder,
                BitmapFactory.decodeResource(res, R.drawable.battery_n20, decodeOptions),
                BitmapFactory.decodeResource(res, batteryPercentOnes[level % 10], decodeOptions));
        return r;
      } else if (level > 9) {
        // 10 to 19 percent; 14 draws battery_n10 and battery_n4 in color_not_charging.
        drawOverlays(r, color_not_charging, batteryBorder,
                BitmapFactory.decodeResource(res, R.drawable.battery_n10, decodeOptions),
                BitmapFactory.decodeResource(res, batteryPercentOnes[level % 10], decodeOptions));
        return r;
      } else {
        // Below 10 percent only the ones digit is drawn, indexed by the level itself, so 7 draws
        // battery_n7.
        drawOverlays(r, color_not_charging, batteryBorder,
                BitmapFactory.decodeResource(res, batteryPercentOnes[level], decodeOptions));
        return r;
      }
    }
    // Reached only when batteryType is neither 0, 1 nor 2; r was already decoded but is dropped.
    return null;
  }

  /**
   * Same lazy pattern as every getter below: context is only used on the call that finds the field
   * null, and later calls return the cached instance.
   */
  static Bitmap getCheckmark(Context context) {
    if (checkmark == null) {
      checkmark = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkmark_40);
    }
    return checkmark;
  }

  static Bitmap getNewFile(Context context) {
    if (newFile == null) {
      newFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.newfile);
    }
    return newFile;
  }

  static Bitmap getIconFolderZip(Context context) {
    if (iconFolderZip == null) {
      iconFolderZip = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_zip);
    }
    return iconFolderZip;
  }

  static Bitmap getIconFolderImage(Context context) {
    if (iconFolderImage == null) {
      iconFolderImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_image);
    }
    return iconFolderImage;
  }

  static Bitmap getIconFolderTxt(Context context) {
    if (iconFolderTxt == null) {
      iconFolderTxt = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_txt);
    }
    return iconFolderTxt;
  }

  static Bitmap getIconFolderPdf(Context context) {
    if (iconFolderPdf == null) {
      iconFolderPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_pdf);
    }
    return iconFolderPdf;
  }

  static Bitmap getIconFolderEpub(Context context) {
    if (iconFolderEpub == null) {
      iconFolderEpub = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_epub);
    }
    return iconFolderEpub;
  }

  static Bitmap getIconText(Context context) {
    if (iconText == null) {
      iconText = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext);
    }
    return iconText;
  }

  static Bitmap getIconImage(Context context) {
    if (iconImage == null) {
      iconImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage);
    }
    return iconImage;
  }

  static Bitmap getIconPdf(Context context) {
    if (iconPdf == null) {
      iconPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf);
    }
    return iconPdf;
  }

  static Bitmap getIconEpub(Context context) {
    if (iconEpub == null) {
      iconEpub = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub);
    }
    return iconEpub;
  }

  static Bitmap getIconUkn(Context context) {
    if (iconUkn == null) {
      iconUkn = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn);
    }
    return iconUkn;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //%%%%%% Colorized Icons

  static Bitmap getIconFolder(Context context) {
    if (iconFolder == null) {
      iconFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder);
    }
    return iconFolder;
  }

  static Bitmap getIconZip(Context context) {
    if (iconZip == null) {
      iconZip = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip);
    }
    return iconZip;
  }

  static Bitmap getIconZipC(Context context) {
    if (iconZipC == null) {
      iconZipC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_c);
    }
    return iconZipC;
  }

  static Bitmap getIconZipD(Context context) {
    if (iconZipD == null) {
      iconZipD = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_d);
    }
    return iconZipD;
  }

  static Bitmap getIconZipR(Context context) {
    if (iconZipR == null) {
      iconZipR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_r);
    }
    return iconZipR;
  }


  static Bitmap getIconImageC(Context context) {
    if (iconImageC == null) {
      iconImageC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_c);
    }
    return iconImageC;
  }

  static Bitmap getIconImageR(Context context) {
    if (iconImageR == null) {
      iconImageR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_r);
    }
    return iconImageR;
  }


  static Bitmap getIconTextC(Context context) {
    if (iconTextC == null) {
      iconTextC = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_c);
    }
    return iconTextC;
  }

  static Bitmap getIconTextD(Context context) {
    if (iconTextD == null) {
      iconTextD = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_d);
    }
    return iconTextD;
  }

  static Bitmap getIconTextR(Context context) {
    if (iconTextR == null) {
      iconTextR = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_r);
    }
    return iconTextR;
  }

  static Bitmap getIconPdfD(Context context) {
    if (iconPdfD == null) {
      iconPdfD = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_d);
    }
    return iconPdfD;
  }

  static Bitmap getIconPdfR(Context context) {
    if (iconPdfR == null) {
      iconPdfR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_r);
    }
    return iconPdfR;
  }

  static Bitmap getIconPdfC(Context context) {
    if (iconPdfC == null) {
      iconPdfC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_c);
    }
    return iconPdfC;
  }

  static Bitmap getIconEpubC(Context context) {
    if (iconEpubC == null) {
      iconEpubC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_c);
    }
    return iconEpubC;
  }

  static Bitmap getIconEpubD(Context context) {
    if (iconEpubD == null) {
      iconEpubD = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_d);
    }
    return iconEpubD;
  }

  static Bitmap getIconEpubR(Context context) {
    if (iconEpubR == null) {
      iconEpubR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_r);
    }
    return iconEpubR;
  }


  static Bitmap getIconUknC(Context context) {
    if (iconUknC == null) {
      iconUknC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_c);
    }
    return iconUknC;
  }

  static Bitmap getIconUknD(Context context) {
    if (iconUknD == null) {
      iconUknD = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_d);
    }
    return iconUknD;
  }

  static Bitmap getIconUknR(Context context) {
    if (iconUknR == null) {
      iconUknR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_r);
    }
    return iconUknR;
  }

  static Bitmap getIconFolderC(Context context) {
    if (iconFolderC == null) {
      iconFolderC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_c);
    }
    return iconFolderC;
  }

  static Bitmap getIconFolderD(Context context) {
    if (iconFolderD == null) {
      iconFolderD = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_d);
    }
    return iconFolderD;
  }

  static Bitmap getIconFolderR(Context context) {
    if (iconFolderR == null) {
      iconFolderR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_r);
    }
    return iconFolderR;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //%%%%%% Big Icons

  static Bitmap getBigComp(Context context) {
    if (bigComp == null) {
      // Big icons go through AppUtils.decodeRawBitmap; the result is cached like the BitmapFactory
      // ones.
      bigComp = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_comp);
    }
    return bigComp;
  }

  /**
   * Not cached: in the themed mode the bitmap comes from BitmapIcons, otherwise a new bitmap is
   * decoded from the arrows drawable on every call.
   */
  static Bitmap arrowsIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getArrowsPressIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.arrows);
  }

  static Bitmap getBigUkn(Context context) {
    if (bigUkn == null) {
      bigUkn = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_ukn);
    }
    return bigUkn;
  }

  static Bitmap getBigEpub(Context context) {
    if (bigEpub == null) {
      bigEpub = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_epub);
    }
    return bigEpub;
  }

  static Bitmap getBigFolder(Context context) {
    if (bigFolder == null) {
      bigFolder = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_folder);
    }
    return bigFolder;
  }

  static Bitmap getBigImg(Context context) {
    if (bigImg == null) {
      bigImg = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_img);
    }
    return bigImg;
  }

  static Bitmap getBigNew(Context context) {
    if (bigNew == null) {
      bigNew = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_new);
    }
    return bigNew;
  }

  static Bitmap getBigPdf(Context context) {
    if (bigPdf == null) {
      bigPdf = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_pdf);
    }
    return bigPdf;
  }

  static Bitmap getBigTxt(Context context) {
    if (bigTxt == null) {
      bigTxt = AppUtils.decodeRawBitmap(context.getResources(), R.drawable.bigtrans_txt);
    }
    return bigTxt;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //%%%%%% Button Icons for main menu

  static Bitmap menuIcon(Resources res) {
    // Every menu-button method below follows this pattern: the showLast second-byte test picks
    // BitmapIcons, otherwise a fresh decode, and nothing is stored in a field.
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getMenuIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.menu2);
  }

  static Bitmap setupIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getSetupIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.setup);
  }

  static Bitmap helpIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getHelpIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.help);
  }

  static Bitmap bookmarkMenuIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getBookmarkMenuIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.bookmark_menu);
  }

  static Bitmap slideshowIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getSlideshowIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.slideshow);
  }

  static Bitmap editIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getEditIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.edit);
  }

  static Bitmap colorIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getColorIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.color);

  }

  static Bitmap encodingIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getEncodingIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.encoding);
  }

  static Bitmap ttsIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getTtsIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.tts);
  }

  static Bitmap textSearchIcon(Resources res) {
    if ((MainActivity.showLast & 0xFF00) == 256) {
      return BitmapIcons.getTextSearchIcon(res);
    }
    return BitmapFactory.decodeResource(res, R.drawable.textsearch);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //%%%%%% Folder2 Icons

  static Bitmap getFolderSmall(Context context) {
    if (folderSmall == null) {
      folderSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.foldersmall);
    }
    return folderSmall;
  }

  /**
   * Decoded once and shared; callers receive the same instance each time and should not draw into
   * it.
   */
  static Bitmap getFolderTiny(Context context) {
    if (folderTiny == null) {
      folderTiny = BitmapFactory.decodeResource(context.getResources(), R.drawable.foldertiny);
    }
    return folderTiny;
  }

  static Bitmap fastSkip;
  // Horizontally mirrored copy of fastSkip
  static Bitmap flippedFastSkip;

  static Bitmap getFastSkipBase(Context context) {
    if (fastSkip == null) {
      fastSkip = BitmapFactory.decodeResource(context.getResources(), R.drawable.fastskip);
    }
    return fastSkip;
  }

  /**
   * Builds the mirror from the cached base, so the first call may decode fastSkip as well;
   * afterwards both stay cached.
   */
  static Bitmap getFlippedFastSkip(Context context) {
    if (flippedFastSkip == null) {
      Matrix matrix = new Matrix();
      // An x scale of -1 mirrors left to right; createBitmap maps the result back into a bitmap of
      // the original width and height.
      matrix.preScale(-1.0f, 1.0f);
      Bitmap bmp = getFastSkipBase(context);
      // Filtering is off because a scale of magnitude 1 maps each pixel to exactly one pixel, so
      // no resampling is needed.
      flippedFastSkip = Bitmap.createBitmap(bmp, 0, 0,
              bmp.getWidth(), bmp.getHeight(), matrix, false);
    }
    return flippedFastSkip;
  }

  static Bitmap getIconFolders(Context context) {
    if (iconFolders == null) {
      iconFolders = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolders);
    }
    return iconFolders;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////

  static Bitmap batteryBitmap(Context context) {
    // Colour 0 tells renderBattery to keep the layers' own colours through mergeBitmaps; in the
    // themed mode the fixed colour makes it tint them through drawOverlays instead.
    int color = 0;
    if ((MainActivity.showLast & 0xFF00) == 256) {
      color = 0xFFEFEFEF;
    }
    return renderBattery(context, color);
  }

  /**
   * Draws each overlay at the origin onto background, modifying it in place, and returns that same
   * object. background must be mutable, or the Canvas constructor throws IllegalStateException.
   */
  static Bitmap drawOverlays(Bitmap background, int color, Bitmap... single_color_overlays) {
    Canvas c = new Canvas(background);
    Paint p = new Paint();
    // SRC_IN keeps each overlay's alpha but replaces its colour with the given one, so every
    // overlay comes out as a single-colour silhouette of its shape.
    p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    for (int i = 0; i < single_color_overlays.length; i++) {
      // Null entries are skipped, so a failed decode leaves that layer out instead of throwing.
      if (single_color_overlays[i] != null)
        c.drawBitmap(single_color_overlays[i], 0, 0, p);
    }
    return background;
  }

  /**
   * Draws layers[1] onward onto layers[0] in argument order, so later layers cover earlier ones;
   * layers[0] must be mutable for the Canvas.
   */
  static Bitmap mergeBitmaps(Bitmap... layers) {
    // layers[0] is the target; the remaining layers are drawn onto it unfiltered
    Canvas c = new Canvas(layers[0]);
    for (int i = 1; i < layers.length; i++) {
      if (layers[i] != null)
        c.drawBitmap(layers[i], 0, 0, null);
    }
    // Returns the modified first layer itself, not a copy; a call with no arguments has no
    // layers[0] and throws ArrayIndexOutOfBoundsException.
    return layers[0];
  }

}
