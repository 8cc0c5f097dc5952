/*
 * Supplies the bitmaps drawn for menu entries and file-list rows, decoded from drawable resources.
 * Getters that take a Context decode once into a static field and return that same Bitmap on every
 * later call, so all callers in the process share one instance. Getters that take Resources decode
 * a fresh Bitmap on each call and keep nothing. The gray and mirrored new-file icons are drawn
 * from the cached new-file bitmap rather than decoded, so they depend on getNewFileIcon. A cache
 * is filled by whichever Context reaches it first, and later contexts are never consulted for that
 * icon.
 */
package my.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import neo.maruglobal.R;

public class BitmapIcons
{
	/**
	 * Zip icon caches, one per variant. Each stays null until its getter first runs, and nothing
	 * in this class clears it afterwards.
	 */
	static Bitmap zipIconCache, zipIconCCache, zipIconDCache, zipIconRCache;

	static Bitmap getZipIconD(Context context)
	{
		// The null check is the only guard. BitmapFactory.decodeResource returns null when a
		// resource cannot be decoded, and in that case the field stays null, so the next call
		// tries the decode again instead of remembering the failure.
		if (zipIconDCache == null)
			zipIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_black_d);
		return zipIconDCache;
	}

	/**
	 * Same lazy pattern as the D variant, with its own field and its own _c drawable, so replacing
	 * one variant's image never changes another.
	 */
	static Bitmap getZipIconC(Context context)
	{
		if (zipIconCCache == null)
			zipIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_black_c);
		return zipIconCCache;
	}

	static Bitmap getZipIconR(Context context)
	{
		if (zipIconRCache == null)
			zipIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_black_r);
		return zipIconRCache;
	}

	/**
	 * The plain zip icon. The extra braces only scope the body and do not change behaviour.
	 */
	static Bitmap getZipIcon(Context context)
	{
		{
			if (zipIconCache == null)
				zipIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip_black);
			return zipIconCache;
		}
	}

	/**
	 * None of the Resources-based getters from here to getEditIcon has a cache. Every call
	 * allocates a newly decoded Bitmap, so a caller that needs the icon repeatedly should keep the
	 * result itself.
	 */
	static Bitmap getArrowsPressIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.arrows_press);
	}

	static Bitmap getBookmarkMenuIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.bookmark_menu_black);
	}

	static Bitmap getColorIcon(Resources resources)
	{
		return  BitmapFactory.decodeResource(resources, R.drawable.color_black);
	}

	static Bitmap getEncodingIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.encoding_black);
	}

	static Bitmap getSetupIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.setup_black);
	}

	/**
	 * Several of these getters load a _press drawable and others a _black one. The getter names do
	 * not say which, so check the resource id when swapping an image.
	 */
	static Bitmap getSlideshowIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.slideshow_press);
	}

	static Bitmap getTextSearchIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.textsearch_press);
	}

	static Bitmap getTtsIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.tts_press);
	}

	static Bitmap getMenuIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.menu2_press);
	}

	static Bitmap getHelpIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.help_black);
	}

	static Bitmap getEditIcon(Resources resources)
	{
		return BitmapFactory.decodeResource(resources, R.drawable.edit_press);
	}

	/**
	 * The epub caches used here are declared further down in the class. Static fields may be used
	 * before their declaration inside methods, so their position in the file does not matter.
	 */
	static Bitmap getEpubIcon(Context context)
	{
		{
			if (epubIconCache == null)
				epubIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_black);
			return epubIconCache;
		}
	}

	/**
	 * Epub variants follow the zip pattern. Each suffix letter maps to the drawable with the
	 * matching lower-case suffix.
	 */
	static Bitmap getEpubIconD(Context context)
	{
		if (epubIconDCache == null)
			epubIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_black_d);
		return epubIconDCache;
	}

	static Bitmap getEpubIconC(Context context)
	{
		if (epubIconCCache == null)
			epubIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_black_c);
		return epubIconCCache;
	}

	static Bitmap getEpubIconR(Context context)
	{
		if (epubIconRCache == null)
			epubIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub_black_r);
		return epubIconRCache;
	}

	/**
	 * Caches for the folder-type icons, the checkmark and the new-file icon, together with its two
	 * derived forms. The derived forms are produced by drawing, not by decoding a resource.
	 */
	static Bitmap epubFolderIconCache, imageFolderIconCache, pdfFolderIconCache, txtFolderIconCache, zipFolderIconCache, foldersIconCache
		, checkmarkIconCache, newFileIconCache, grayNewFileIconCache, mirroredGrayNewFileIconCache;

	/**
	 * Builds a gray copy of getNewFileIcon once, then returns the cached copy.
	 */
	static Bitmap getGrayscaleNewFileIcon(Context context)
	{
		if (grayNewFileIconCache == null)
		{
			Bitmap newFileIcon = getNewFileIcon(context);
			// The target takes the source's width, height and config, so the filtered draw fills
			// it pixel for pixel. For example, a 48 by 48 source gives a 48 by 48 gray copy.
			grayNewFileIconCache = Bitmap.createBitmap(newFileIcon.getWidth(), newFileIcon.getHeight(), newFileIcon.getConfig());

			Canvas canvas = new Canvas(grayNewFileIconCache);
			ColorMatrix colorMatrix = new ColorMatrix();
			// Saturation zero turns the colour matrix into a brightness-only mapping. Each pixel
			// keeps its luminance and alpha but loses its hue.
			colorMatrix.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			// An identity Matrix draws the source at the origin with no scaling, so the copy lines
			// up exactly with its canvas.
			canvas.drawBitmap(newFileIcon, new Matrix(), paint);
		}
		return grayNewFileIconCache;
	}
	/**
	 * Builds a gray copy like getGrayscaleNewFileIcon, but flipped left to right. It draws from
	 * the coloured getNewFileIcon bitmap, not from the gray cache, so the two derived icons are
	 * filled independently and either can be built first.
	 */
	static Bitmap getMirroredGrayNewFileIcon(Context context)
	{
		if (mirroredGrayNewFileIconCache == null)
		{
			Matrix matrix = new Matrix();
			Bitmap newFileIcon = getNewFileIcon(context);
			// Scaling x by -1 about the centre maps x to twice the pivot minus x. For a
			// 48-pixel-wide icon the pivot is 24, so x = 0 lands on 48 and the image stays on the
			// canvas. Integer division drops the half pixel from odd sizes.
			matrix.preScale(-1, 1, newFileIcon.getWidth()/2, newFileIcon.getHeight()/2);
			mirroredGrayNewFileIconCache = Bitmap.createBitmap(newFileIcon.getWidth(), newFileIcon.getHeight(), newFileIcon.getConfig());

			Canvas canvas = new Canvas(mirroredGrayNewFileIconCache);
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(newFileIcon, matrix, paint);
		}
		return mirroredGrayNewFileIconCache;
	}

	/**
	 * Both derived new-file icons read this bitmap's width, height and config, so they need this
	 * decode to have succeeded.
	 */
	static Bitmap getNewFileIcon(Context context)
	{
		{
			if (newFileIconCache== null)
				newFileIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.newfile_black);
			return newFileIconCache;
		}
	}

	/**
	 * The checkmark is decoded once, like the other Context-based icons, and shared by every
	 * caller.
	 */
	static Bitmap getCheckmarkIcon(Context context)
	{
		if (checkmarkIconCache == null)
			checkmarkIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkmark_40_black);
		return checkmarkIconCache;
	}

	/**
	 * The folder-type getters from here to getEpubFolderIcon each decode their own blackiconfolder
	 * drawable once into their own field.
	 */
	static Bitmap getFoldersIcon(Context context)
	{
		if (foldersIconCache == null)
			foldersIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolders);
		return foldersIconCache;
	}

	static Bitmap getZipFolderIcon(Context context)
	{
		if (zipFolderIconCache == null)
			zipFolderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_zip);
		return zipFolderIconCache;
	}

	static Bitmap getTxtFolderIcon(Context context)
	{
		if (txtFolderIconCache == null)
			txtFolderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_txt);
		return txtFolderIconCache;
	}

	static Bitmap getPdfFolderIcon(Context context)
	{
		if (pdfFolderIconCache == null)
			pdfFolderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_pdf);
		return pdfFolderIconCache;
	}

	static Bitmap getImageFolderIcon(Context context)
	{
		if (imageFolderIconCache == null)
			imageFolderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_image);
		return imageFolderIconCache;
	}

	static Bitmap getEpubFolderIcon(Context context)
	{
		if (epubFolderIconCache == null)
			epubFolderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_epub);
		return epubFolderIconCache;
	}

	/**
	 * Caches for the per-type row icons. The suffixes R, C and D select the drawable ending in _r,
	 * _c or _d. The image family has only R and C fields, and the unknown-type R field is declared
	 * separately beside its getter.
	 */
	static Bitmap imageIconCache, textIconCache, pdfIconCache, epubIconCache, uknIconCache,
		imageIconRCache, textIconRCache, pdfIconRCache, epubIconRCache,
		imageIconCCache, uknIconCCache, textIconCCache, pdfIconCCache, epubIconCCache,
		uknIconDCache, textIconDCache, pdfIconDCache, epubIconDCache;
	static Bitmap folderIconCache, folderIconRCache, folderIconCCache, folderIconDCache;

	/**
	 * Folder row icons use the same four-variant scheme as the file types, with iconfolder
	 * drawables.
	 */
	static Bitmap getFolderIcon(Context context)
	{
		{
			if (folderIconCache == null)
				folderIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_black);
			return folderIconCache;
		}
	}

	static Bitmap getFolderIconD(Context context)
	{
		if (folderIconDCache == null)
			folderIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_black_d);
		return folderIconDCache;
	}

	static Bitmap getFolderIconR(Context context)
	{
		if (folderIconRCache == null)
			folderIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_black_r);
		return folderIconRCache;
	}

	static Bitmap getFolderIconC(Context context)
	{
		if (folderIconCCache == null)
			folderIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_black_c);
		return folderIconCCache;
	}

	/**
	 * The unknown-type icons are decoded from the iconukn drawables, each variant into its own
	 * field.
	 */
	static Bitmap getUknIconD(Context context)
	{
		if (uknIconDCache == null)
			uknIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_black_d);
		return uknIconDCache;
	}

	static Bitmap getUknIconC(Context context)
	{
		if (uknIconCCache == null)
			uknIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_black_c);
		return uknIconCCache;
	}

	static Bitmap uknIconRCache;
	static Bitmap getUknIconR(Context context)
	{
		if (uknIconRCache == null)
			uknIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_black_r);
		return uknIconRCache;
	}

	static Bitmap getUknIcon(Context context)
	{
		{
			if (uknIconCache == null)
				uknIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn_black);
			return uknIconCache;
		}
	}

	/**
	 * Text icons cover all four variants, in the same lazy one-decode form as the other types.
	 */
	static Bitmap getTextIconC(Context context)
	{
		if (textIconCCache == null)
			textIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_black_c);
		return textIconCCache;
	}

	static Bitmap getTextIconD(Context context)
	{
		if (textIconDCache == null)
			textIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_black_d);
		return textIconDCache;
	}

	static Bitmap getTextIconR(Context context)
	{
		if (textIconRCache == null)
			textIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_black_r);
		return textIconRCache;
	}

	static Bitmap getTextIcon(Context context)
	{
		{
			if (textIconCache == null)
				textIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext_black);
			return textIconCache;
		}
	}

	/**
	 * The pdf variants follow the same scheme. A null decode is retried on the next call.
	 */
	static Bitmap getPdfIconC(Context context)
	{
		if (pdfIconCCache == null)
			pdfIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_black_c);
		return pdfIconCCache;
	}

	static Bitmap getPdfIconD(Context context)
	{
		if (pdfIconDCache == null)
			pdfIconDCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_black_d);
		return pdfIconDCache;
	}

	static Bitmap getPdfIconR(Context context)
	{
		if (pdfIconRCache == null)
			pdfIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_black_r);
		return pdfIconRCache;
	}

	static Bitmap getPdfIcon(Context context)
	{
		{
			if (pdfIconCache == null)
				pdfIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf_black);
			return pdfIconCache;
		}
	}

	/**
	 * The image family stops at R, C and the plain icon. It has no D getter to fall back on.
	 */
	static Bitmap getImageIconR(Context context)
	{
		if (imageIconRCache == null)
			imageIconRCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_black_r);
		return imageIconRCache;
	}

	static Bitmap getImageIconC(Context context)
	{
		if (imageIconCCache == null)
			imageIconCCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_black_c);
		return imageIconCCache;
	}

	static Bitmap getImageIcon(Context context)
	{
		{
			if (imageIconCache == null)
				imageIconCache = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_black);
			return imageIconCache;
		}
	}
}
