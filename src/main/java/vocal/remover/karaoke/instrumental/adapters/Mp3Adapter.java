/*
 * Shows a list of audio entries as rows with title and artist, and opens the player screen for
 * whichever row is tapped. onBindViewHolder stores each row's model as the row view's tag. The
 * click listener, attached once per holder in its constructor, reads that tag back on tap, so a
 * recycled row always opens the entry it currently shows. The list is held by reference, and
 * getItemCount reads its size on every call.
 */
package vocal.remover.karaoke.instrumental.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import vocal.remover.karaoke.instrumental.R;
import vocal.remover.karaoke.instrumental.activities.PlayerActivity;
import vocal.remover.karaoke.instrumental.models.AudioModel;

public class Mp3Adapter extends RecyclerView.Adapter<Mp3Adapter.AudioModelViewHolder> {

    private Activity mCtx;
    private List<AudioModel> audioModelList;

    public Mp3Adapter(Activity mCtx, List<AudioModel> audioModelList) {
        this.mCtx = mCtx;
        this.audioModelList = audioModelList;
    }

    @Override
    public AudioModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.row_mp3_file, parent, false);
        return new AudioModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioModelViewHolder holder, int position) {
        AudioModel audioModel = audioModelList.get(position);

        // The click listener depends on this tag, so it must be reset on every bind for recycled
        // rows to open the right entry.
        holder.itemView.setTag(audioModel);

        holder.tvName.setText(audioModel.getaName());
        holder.tvArtist.setText(audioModel.getaArtist());
        Log.e("TAG", "onBindViewHolder: " + audioModel.getaName()
                + audioModel.getaArtist()
                + audioModel.getaAlbum()
                + audioModel.getaPath());
    }

    @Override
    public int getItemCount() {
        return audioModelList.size();
    }

    class AudioModelViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvArtist;


        public AudioModelViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_title);
            tvArtist = itemView.findViewById(R.id.tv_artist);

            itemView.setOnClickListener(view -> {
                AudioModel audioModel = (AudioModel) view.getTag();

                Intent intent = new Intent(mCtx, PlayerActivity.class);
                // The model's path is sent under the "uri" key, which is the extra the player
                // screen receives.
                intent.putExtra("uri", audioModel.getaPath());
                Log.e("TAG", "onActivityResult: " + audioModel.getaPath());
                mCtx.startActivity(intent);

            });


        }

    }


}
