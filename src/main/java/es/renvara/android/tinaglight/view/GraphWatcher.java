/*
 * Displays one graph bitmap fetched over HTTP at a time, drawn under a title with arrows to step
 * through a list of graphs. setAccount must be called before setGraphList, because loading builds
 * the request URL from the account's host name and uses its credentials. loadGraph sets the title
 * and starts a GetImage task; the task downloads off the UI thread and, back on the UI thread,
 * stores the bitmap and calls invalidate. Touches, the arrows and a picker dialog all change
 * currentIndex and then reload, and onDraw draws nothing until a bitmap has arrived.
 */
package es.renvara.android.tinaglight.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import es.renvara.android.tinaglight.R;
import es.renvara.android.tinaglight.controller.parser.Parser;
import es.renvara.android.tinaglight.model.GraphInfo;
import es.renvara.android.tinaglight.model.NagiosAccount;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows one graph at a time from graphList under a title, with arrows to step through them;
 * currentIndex is the index of the shown graph.
 */
public class GraphWatcher extends View {
	private Bitmap arrowLeft;
	private Bitmap arrowRight;
	private Paint paint;
	private Bitmap graph;
	private ArrayList<GraphInfo> graphList;
	private int currentIndex = 0;
	/**
	 * Height in pixels of the top band for the title and arrows; the graph is drawn below it.
	 */
	private int titleHeight = 30;
	private String title;
	private NagiosAccount account;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (graph != null) {
			
			
			// With centered alignment the text is centered on x; since ascent is negative, a
			// baseline of 2 - ascent puts the top of the text 2 pixels below the view's top.
			canvas.drawText(title, (getWidth() / 2), 2-paint.ascent(), paint);
			
			
			// Arrows appear only when a neighbor exists in that direction, even though stepping
			// past either end wraps around.
			if (currentIndex < graphList.size()-1) {
				Rect src = new Rect(0,0,arrowRight.getWidth(),arrowRight.getHeight());
				Rect target = new Rect (getWidth()-arrowRight.getWidth(),2,getWidth(),arrowRight.getHeight()+2);
				canvas.drawBitmap(arrowRight, src, target, paint);
			}
			
			if (currentIndex > 0) {
				Rect src = new Rect(0,0,arrowLeft.getWidth(),arrowLeft.getHeight());
				Rect target = new Rect (0,2,arrowLeft.getWidth(),arrowLeft.getHeight()+2);
				canvas.drawBitmap(arrowLeft, src, target, paint);
			}
			
			Rect src = new Rect (0,0,getGraph().getWidth(),getGraph().getHeight());
			// The bitmap is stretched to fill the view below the title band, whatever its own
			// size.
			Rect target = new Rect(0,titleHeight,getWidth(),getHeight());
			canvas.drawBitmap(getGraph(), src, target, paint);
			
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a width of 300 gives 300 * 201 / 597 = 101 in integer division, plus 30, so
		// 131; an EXACTLY spec overrides this and AT_MOST caps it.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		
		// keep the graph's aspect ratio, plus room for the title
		int h = w * 201 / 597 + titleHeight;
		
		int hSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
		int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		
		if (hSpecMode == MeasureSpec.EXACTLY) {       
			h = hSpecSize;
		} else if (hSpecMode == MeasureSpec.AT_MOST) {
			h = Math.min(h, hSpecSize);
		}
		setMeasuredDimension(w, h); 
	}
	
	public GraphWatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public GraphWatcher(Context context) {
		super(context);
		init(context);
	}
	
	public GraphWatcher (Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	protected void init(Context context){
		String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "dark");
		int color = Color.BLACK;
		// Default theme "dark" gives white text; any other value gives black.
		if (theme.equals("dark")) color = Color.WHITE;
			
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		
		// Text size 27 is in pixels and is not scaled for screen density.
		paint.setTextSize(27);
		arrowLeft = BitmapFactory.decodeResource(getResources(),R.drawable.arrow_l);
		arrowRight = BitmapFactory.decodeResource(getResources(),R.drawable.arrow_r);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Left 40 pixels go back, right 40 go forward, and within 80 of the center opens
				// the list; on a 480-wide view that is x <= 40, x >= 440 and 160 < x < 320.
				if (event.getX() <= 40)
					prevGraph ();
				else 
				if (event.getX() >= (getWidth() - 40) )
					nextGraph ();
				else
				if (Math.abs(event.getX() - getWidth() / 2) < 80)
					showListDialog ();
				// Every ACTION_DOWN is consumed, even outside all three zones; other actions
				// return false.
				return true;
		}
		
		
		return false;
	}
	
	protected void prevGraph () {
		if (graphList == null) {
			Log.d("TiNag","GraphWatcher::prevGraph() NULL");
		} else {
			currentIndex--;
			// Stepping back from index 0 wraps to the last graph.
			if ( currentIndex < 0 ) currentIndex = graphList.size()-1;
			loadGraph();
			invalidate();
		}
	}
	
	protected void nextGraph () {
		if (graphList == null) {
			Log.d("TiNag","GraphWatcher::nextGraph() NULL");
		}  else {
			currentIndex++;
			// Stepping past the last graph wraps to index 0.
			if ( currentIndex >= graphList.size() ) currentIndex = 0;
			loadGraph();
			invalidate();
		}
	}
	

	public void setGraph(Bitmap graph) {
		this.graph = graph;
	}
	public Bitmap getGraph() {
		return graph;
	}
	
	/**
	 * Loads the graph at currentIndex at once, so an account must be set beforehand.
	 */
	public void setGraphList(ArrayList<GraphInfo> graphList) {
		this.graphList = graphList;
		loadGraph();
	}
	
	protected void loadGraph(){
		// graph paths are relative to the server root, so cut the host URL after the host part
		String url = account.getHostname();
		int pos = url.indexOf("/",10);
		if (pos != -1) 
			url = url.substring(0,pos);
		
		GraphInfo info = graphList.get(currentIndex);
		url+= info.getPath();
		
		// Built the same way as the picker rows, so the heading matches the chosen row.
		title = info.getTimeSpan() + " - " + info.getService();
		Log.d("TiNag","GraphWatcher::loadGraph() " + url);
		downloadGraph(url);
	}

    private void downloadGraph(String url){
        // Each call starts a separate task; each task's result replaces graph when it finishes.
        new GetImage(url).execute();
    }
    
    class GetImage extends AsyncTask<Void, Void, Bitmap>{
            String url;
            public GetImage(String url){
                    this.url =  url;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try{
                            Drawable d = Drawable.createFromStream(fetch(url), "src");
                            // Any failure leaves bitmap null, and that null reaches onPostExecute.
                            if(d != null)
                            bitmap = ((BitmapDrawable)d).getBitmap();
                    }
                    catch(MalformedURLException e){
                            Log.e("TiNag","exception:",e);
                    }
            catch(IOException e){
                    Log.e("TiNag","exception:",e);
            }
                    return bitmap;
            }

            public InputStream fetch(String address) throws MalformedURLException,IOException {
                InputStream content = null;
                DefaultHttpClient httpclient = Parser.getNewHttpClient(true);
        		try {
        			// A failure while setting credentials is only logged, and the request is still
        			// sent.
        			httpclient.getCredentialsProvider().setCredentials(
        					AuthScope.ANY,
        					new UsernamePasswordCredentials(getAccount().getUsername(), getAccount().getPassword()));
        		} catch (Exception err) {
        			Log.e("TiNag", "Exception", err);
        		}
        		
        		HttpGet httpget = new HttpGet(address);
        		try {
        			HttpResponse response = httpclient.execute(httpget);
        			HttpEntity entity = response.getEntity();
        			content = entity.getContent();
        		} catch (Exception e) {
        			Log.e("TiNag","Parser::makeRequestGET()",e);
        		}
                
                    return content;
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                    super.onPostExecute(result);
                    // Runs on the UI thread; a null result clears the graph, so onDraw skips
                    // drawing.
                    graph = result;
                    invalidate();
            }
   }

	public void setAccount(NagiosAccount account) {
		this.account = account;
	}

	public NagiosAccount getAccount() {
		return account;
	}
	
	
	
	public void showListDialog () {
		if (graphList != null) {
			// Each list row reads like the title, and its position is the index that becomes
			// currentIndex.
			CharSequence titles[] = new CharSequence[graphList.size()];
			int ctr=0;
			for (GraphInfo info : graphList) {
				titles[ctr++] = info.getTimeSpan() + " - " + info.getService();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Pick a color");
			builder.setItems(titles, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // The picked row's position becomes the index directly, then the graph is
			        // reloaded and redrawn.
			        currentIndex = item;
			        loadGraph();
					invalidate();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
