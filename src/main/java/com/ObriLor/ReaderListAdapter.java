/*
 * Renders each story into a row with an HTML-rendered headline, an HTML-rendered body preview and
 * an image slot. getView reuses recycled rows through a ViewHolder kept in the view's tag. It then
 * sizes the image slot by whether the story has media. Stories with any video show a play icon;
 * other stories show a cached thumbnail of the first media item ranked 1, fetched with the code
 * given at construction.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class ReaderListAdapter extends ArrayAdapter<EStory>  {
	private ArrayList<EStory> _storyList;
	private Context _context;
	private int _resourceId;

	private String _code = "";

	public ReaderListAdapter(Context context, int resourceId,
			ArrayList<EStory> storyList, String code) {
		super(context, resourceId, storyList);
		_context = context;
		_resourceId = resourceId;
		_storyList = storyList;
		_code = code;
	}

	private SpannableStringBuilder builder = new SpannableStringBuilder();

	/**
	 * Keeps a row's three child views so that recycled rows skip findViewById; each may be null if
	 * the layout lacks that id, and getView checks each one before use.
	 */
	static class ViewHolder {
		TextView headline;
		ImageView img;
		TextView preview;
	}

	/**
	 * Returns true as soon as any media item has the VIDEO type; a story without media gives
	 * false.
	 */
	private boolean mediaListHasVideo(EStory sty) {
		if (sty.hasMedia()) {
			for (EMedia em : sty.getMediaList()) {
				if (em.getType() == EMedia.VIDEO)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the position of the first media item with rank 1, or 0 if there is none; ranks [2,
	 * 1, 1] give 1 and ranks [3, 2] give 0.
	 */
	private int getIndexOfFirstRank(EStory sty) {
		if (sty.hasMedia()) {
			ArrayList<EMedia> mediaList = sty.getMediaList();
			for (int i = 0; i < mediaList.size(); i++) {
				EMedia m = mediaList.get(i);
				if (m.getRank() == 1) {
					return i;
				}
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// holder stored as the tag that later calls read back.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) _context
					.getSystemService("layout_inflater");
			v = vi.inflate(_resourceId, null);
			holder = new ViewHolder();
			holder.headline = (TextView) v.findViewById(R.id.storyHeadline);
			holder.preview = (TextView) v.findViewById(R.id.storyBodyPreview);
			holder.img = (ImageView) v.findViewById(R.id.storyMedia);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		EStory sty = _storyList.get(position);
		if (sty != null) {
			if (holder.img != null) {
				if (!sty.hasMedia()) {
					// Zero size hides the slot; because rows are recycled, a row that earlier
					// showed media has to be shrunk again here.
					holder.img.getLayoutParams().width = 0;
					holder.img.getLayoutParams().height = 0;
				} else {
					holder.img.getLayoutParams().width = 144;
					holder.img.getLayoutParams().height = 144;
					// mediaId stays empty for video stories, so the thumbnail lookup below is
					// skipped for them and the row shows the play icon.
					String mediaId = "";
					if (mediaListHasVideo(sty)) {
						
							holder.img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(),
									R.drawable.play_list));
						
					} else {
						EMedia media = sty.getMediaList().get(
								getIndexOfFirstRank(sty));
						mediaId = media.getId();
						@SuppressWarnings("unused")
						String name = media.getName();
					}
					if (mediaId.length() > 0) {
						// The thumbnail is looked up under the key media_thumb_ plus the media id,
						// together with the publisher code, and the returned bitmap is set on the
						// row at once.
						Bitmap bmp = INewsApp.getImgCache()
								.getItemThumb(
										"media_thumb_" + mediaId,
										mediaId,
										_code,
										DrawableCache.MEDIA_IMAGE,
										holder.img,
										ImageView.ScaleType.FIT_CENTER);
						holder.img.setImageBitmap(bmp);
						holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			}
			if (holder.headline != null) {
				holder.headline.setText(Html.fromHtml(sty.getTitle()));
			}
			if (holder.preview != null) {
				holder.preview.setText(Html.fromHtml(sty.getBodySnippet()));
			}
		}
		return v;
	}
}
