/*
 * Feeds a list of VoiceMail items into a RecyclerView of data-bound rows and fills each row
 * through one shared InfoAssistant callback object: a row's ViewHolder hands its binding to the
 * assistant with workData, then the voicemail calls the assistant's methods to set texts, the
 * contact image and status visuals. Rows are filled when attached to the window, while
 * onBindViewHolder only stores the item and picks a click handler by selection mode. Normal mode
 * forwards clicks to the listener, and selection mode toggles membership in a set that
 * getSelectedItems exposes. Contact bitmaps are cached in a static map that every adapter instance
 * shares.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.databinding.VoicemailListItemBinding;
import com.telvelix.vvm.utils.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;

public class VoiceMailRecyclerViewAdapter extends RecyclerView.Adapter<VoiceMailRecyclerViewAdapter.ViewHolder> {

    private Inflater myInflater;
    private List<VoiceMail> mValues;
    private VoiceMailListFragment.OnListFragmentInteractionListener mListener;

    /**
     * Keyed by contact image uri and static, so every adapter reads and writes the same entries;
     * nothing in this class removes them.
     */
    private static Map<Uri, Bitmap> ourBitmapMap = new HashMap<>();

    public void setListener(VoiceMailListFragment.OnListFragmentInteractionListener listener){
        mListener = listener;
    }
    private boolean mySelectionMode;

    public boolean inSelectionMode() {
        return mySelectionMode;
    }
    public void setInSelectionMode(boolean selectionMode) {
        mySelectionMode = selectionMode;
    }
    private VoiceMail prepForDeleteVoicemail;

    /**
     * Finds the row with indexOf, which uses VoiceMail equals; an absent voicemail leaves the list
     * untouched, and notifyItemRemoved updates only that position.
     */
    public void deleteVoiceMail(VoiceMail v)
    {
        int pos = mValues.indexOf(v);
        if(pos >= 0)
        {
            mValues.remove(pos);
            notifyItemRemoved(pos);
        }
    }
    /**
     * Matches by message id, and because the loop does not break, the last match wins; with no
     * match vm stays null, indexOf returns -1 when the list holds no nulls, and nothing changes.
     */
    public void updateVoicemailDisplay(VoiceMail v) {
        int pos = -1;
        VoiceMail vm = null;
        for(VoiceMail cvm: mValues)
        {
            if(cvm.getMsgId().equals(v.getMsgId())) {
                vm = cvm;
            }
        }
        pos = mValues.indexOf(vm);
        if(pos < 0)
            return;
        // Puts the new object in the old one's slot, so the row later reads the new voicemail's
        // fields.
        mValues.set(pos, v);
        Log.d("update_pos", Integer.toString(pos));
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so deleteVoiceMail and deleteAllVoiceMails change that same
     * list.
     */
    public void setVoiceMailsList(List<VoiceMail> vm_list)
    {
        mValues = vm_list;
        notifyDataSetChanged();
    }
    /**
     * Leaves mySelectedList as it is, so voicemails already chosen stay in getSelectedItems.
     */
    public void deleteAllVoiceMails() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the row's binding and its current voicemail; mItem is written directly by
     * onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private Context myContext;
        private VoiceMail mItem;

        public VoiceMail getVoiceMail(){ return mItem; }

        private boolean myInSelectedMode;

        public VoicemailListItemBinding getBinding() {
            return myBinding;
        }

        private VoicemailListItemBinding myBinding;

        public boolean isInSelectedMode() {
            return myInSelectedMode;
        }

        public void inSelectedMode(boolean selectedMode) {
            myInSelectedMode = selectedMode;
        }
        public boolean inSelectedMode() { return myInSelectedMode;}

        /**
         * Keeps the stored flag and the checkbox showing the same value.
         */
        public void setSelected(boolean selected) {
            imSelected = selected;
            getBinding().selectedBox.setChecked(selected);
        }
        public boolean isSelected() {
            return imSelected;
        }

        private boolean imSelected;

        public ViewHolder(VoicemailListItemBinding binding, Context c) {
            super(binding.getRoot());

            myBinding = binding;
            myContext = c;

        }

        /**
         * Refills the row from the voicemail stored at bind time, so mItem must already be set or
         * vm is null when setVoiceMail uses it.
         */
        public void updateView(boolean inSelectedMode)
        {
                inSelectedMode(inSelectedMode);
                VoiceMail vm = getVoiceMail();
                setVoiceMail(vm);
        }

        /**
         * The assistant writes into whichever binding workData last received, so workData has to
         * come before exeInfoAssistant for each row.
         */
        public void setVoiceMail(VoiceMail vm)
        {
            getBinding().selectedBox.setVisibility(View.INVISIBLE);

            infoAssistant.workData(getBinding());
            vm.exeInfoAssistant(myContext, infoAssistant);
            Log.d("vm", vm.getMsgType());
        }
    }

    /**
     * A single instance serves all rows of this adapter, so its binding field changes with every
     * row filled.
     */
    VoiceMail.InfoAssistant<VoicemailListItemBinding> infoAssistant = new VoiceMail.InfoAssistant<VoicemailListItemBinding>() {
        private VoicemailListItemBinding myBinding;

        @Override
        public void confidenceScore(boolean reliable, float confidence, int percent){
        }

        @Override
        public void messageType(String msg) {
            // Each status starts from a transparent background because only not_found sets the
            // error colour, and a reused row would otherwise keep it; a status not listed below
            // leaves the visibilities as they were.
            myBinding.getRoot().setBackgroundColor(Color.TRANSPARENT);
            switch (msg) {
                case "downloading":
                    myBinding.reloadContainer.setVisibility(View.GONE);
                    myBinding.loadingInterface.setVisibility(View.VISIBLE);
                    // Tints the indeterminate spinner with the app blue through SRC_IN, which
                    // keeps the drawable's shape and replaces its colour.
                    myBinding.loadingProgress.getIndeterminateDrawable().setColorFilter(myBinding.getRoot().getResources().getColor(R.color.fp_blue), PorterDuff.Mode.SRC_IN);
                    myBinding.isNewImage.setVisibility(View.INVISIBLE);
                    break;
                case "not_found":
                    myBinding.reloadContainer.setVisibility(View.VISIBLE);
                    myBinding.loadingInterface.setVisibility(View.GONE);
                    myBinding.isNewImage.setVisibility(View.INVISIBLE);
                    myBinding.ReloadBg.setColorFilter(myBinding.getRoot().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    myBinding.getRoot().setBackgroundResource(R.color.fp_background_error);
                    break;
                case "opened":
                    myBinding.reloadContainer.setVisibility(View.GONE);
                    myBinding.loadingInterface.setVisibility(View.GONE);
                    myBinding.isNewImage.setVisibility(View.INVISIBLE);
                    break;
                // fresh and new show the same state: the new marker visible with no loading or
                // reload views.
                case "fresh":
                    myBinding.reloadContainer.setVisibility(View.GONE);
                    myBinding.loadingInterface.setVisibility(View.GONE);
                    myBinding.isNewImage.setVisibility(View.VISIBLE);
                    break;
                case "new":
                    myBinding.reloadContainer.setVisibility(View.GONE);
                    myBinding.loadingInterface.setVisibility(View.GONE);
                    myBinding.isNewImage.setVisibility(View.VISIBLE);
                    break;

            }
        }

        @Override
        public void shortDate(String date) {myBinding.dayDateText.setText(date);}

        @Override
        public void fullDate(String date, String time, String day){
        }
        // Decoded once, on the first workData call, and reused when a contact has no image or its
        // image fails to load.
        Bitmap myContactDefault;

        @Override
        public void contactUri(Uri uri) {
        }
        @Override public void duration(int duration, String format) {myBinding.durationText.setText(format);}
        @Override public void hasName(String name) {myBinding.callerIdText.setText(name);}

        @Override
        public void noContact(String number) {
        }

        @Override
        public void hasNumber(String number, String formattedNumber) {
            myBinding.callerIdText.setText(formattedNumber);
        }

        @Override
        public void hasThumbnail(Uri uri) {
            ImageView imageView = myBinding.callerImage;
            Bitmap bitmap = myContactDefault;
            // The default contact image is used when the uri is null or loading the contact's
            // image throws.
            if(uri != null) {
                // Contact images are cached per uri across all rows
                bitmap = ourBitmapMap.get(uri);
                if(bitmap == null) {
                    try {
                        // Decoding runs on the thread that binds the row, and a failure is
                        // printed and shows the default image.
                        bitmap = MediaStore.Images.Media.getBitmap(imageView.getContext().getContentResolver(), uri);
                        ourBitmapMap.put(uri, bitmap);
                    } catch (Exception e){
                        e.printStackTrace();
                        bitmap = myContactDefault;
                    }
                }
            }
            imageView.setImageBitmap(bitmap);
        }
        @Override
        public void hasTranscription(String transcription) {
            myBinding.transcriptionPreview.setText(transcription);
        }
        @Override
        public void workData(VoicemailListItemBinding binding) {
            myBinding = binding;
            if (myContactDefault == null)
                myContactDefault = BitmapFactory.decodeResource(myBinding.getRoot().getResources(), R.drawable.contact_default);
        }
    };

    /**
     * Field initializers run before this body, so the null initializer on myUriDelivery does not
     * overwrite the object made here.
     */
    public VoiceMailRecyclerViewAdapter(List<VoiceMail> items) {
        mValues = items;
        myUriDelivery = new UriDelivery(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        VoicemailListItemBinding binding = VoicemailListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding, parent.getContext());
    }

    /**
     * The set ignores duplicate adds and removals of voicemails it does not contain.
     */
    public void selectItem(VoiceMail vm, VoicemailListItemBinding binding, boolean shouldSelect) {
        if(shouldSelect)
            mySelectedList.add(vm);
        else
            mySelectedList.remove(vm);
    }

    private Set<VoiceMail> mySelectedList = new HashSet<VoiceMail>();

    @Override
    public void onViewAttachedToWindow(VoiceMailRecyclerViewAdapter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Each time a row appears its contents are rebuilt from its voicemail, which also
        // refreshes status and images after updateVoicemailDisplay.
        holder.updateView(inSelectionMode());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // The handler is chosen when the row is bound, so a change of selection mode reaches
        // visible rows only once they are bound again, for example after notifyDataSetChanged.
        if(!inSelectionMode()) {
            holder.getBinding().mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Respond to click only if voicemail is loaded
                    if(!holder.mItem.getMsgType().equals("downloading"))
                        mListener.onItemClicked(holder.mItem, holder.getBinding());
                }
            });
        }
        else {
            holder.getBinding().mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox selectedBox = holder.getBinding().selectedBox;
                    // The set below records which voicemails are chosen, so a recycled row
                    // reads its own voicemail's state there. It relies on VoiceMail equals and
                    // hashCode.
                    boolean shouldSelect = !mySelectedList.contains(holder.mItem);
                    holder.setSelected(shouldSelect);
                    selectedBox.setChecked(shouldSelect);
                    selectItem(holder.mItem, holder.getBinding(), shouldSelect);
                }
            });
        }
    }

    /**
     * Returns the live set, so later selections and removals show through to the caller.
     */
    public Collection<VoiceMail> getSelectedItems() {
        return mySelectedList;
    }

    @Override
    public int getItemCount() {
        // Counts the list passed in last, so a list changed from outside is only reflected after a
        // notify call.
        return mValues.size();
    }

    private UriDelivery myUriDelivery = null;
}
