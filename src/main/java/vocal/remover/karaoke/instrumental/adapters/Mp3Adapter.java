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

/**
 * Lists audio files. Tapping a row opens PlayerActivity for that file's path.
 */
public class Mp3Adapter extends RecyclerView.Adapter<Mp3Adapter.AudioModelViewHolder> {

    private Activity mCtx;
    private List<AudioModel> AudioModelList;

    public Mp3Adapter(Activity mCtx, List<AudioModel> AudioModelList) {
        this.mCtx = mCtx;
        // The list is stored as passed, not copied, so later changes to it need a notify call to
        // show up.
        this.AudioModelList = AudioModelList;
    }

    @Override
    public AudioModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.row_mp3_file, parent, false);
        return new AudioModelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioModelViewHolder holder, int position) {
        AudioModel AudioModel = AudioModelList.get(position);

        // The row's model is stored as the tag so the click listener, created once per holder,
        // reads whichever item is currently bound rather than a stale position.
        holder.itemView.setTag(AudioModel);

        holder.tvName.setText(AudioModel.getaName());
        holder.tvArtist.setText(AudioModel.getaArtist());
        Log.e("TAG", "onBindViewHolder: " + AudioModel.getaName()
                + AudioModel.getaArtist()
                + AudioModel.getaAlbum()
                + AudioModel.getaPath());
    }

    @Override
    public int getItemCount() {
        return AudioModelList.size();
    }

    class AudioModelViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvArtist;


        public AudioModelViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_title);
            tvArtist = itemView.findViewById(R.id.tv_artist);

            itemView.setOnClickListener(view -> {
                // Relies on onBindViewHolder having set the tag before any click.
                AudioModel AudioModel = (AudioModel) view.getTag();

                Intent intent = new Intent(mCtx, PlayerActivity.class);
                // PlayerActivity receives the file path under the "uri" key.
                intent.putExtra("uri", AudioModel.getaPath());
                Log.e("TAG", "onActivityResult: " + AudioModel.getaPath());
                mCtx.startActivity(intent);

            });


        }

    }


}
