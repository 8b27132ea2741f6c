/*
 * Extends RecyclerView with item click and long-press callbacks and with an adapter base that can
 * hold one fixed header and one fixed footer holder. A touch listener watches every event without
 * consuming it. It feeds a gesture detector, and the detector's tap listener calls the registered
 * listeners with the touched child and its position. The header and footer setters reach into the
 * adapter's fields, so they must be called after an adapter of that type is set.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomRecyclerView extends RecyclerView
{
    public interface OnItemClickListener
    {
        public void onItemClick(View view, int position);
    }
    
    public interface OnItemLongClickListener
    {
        public void onItemLongClick(View view, int position);
    }
    
    /**
     * Null until set; while null, the tap and long-press handlers do nothing.
     */
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;


    public CustomRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The header and footer holders exist only once, so a change animation rebinds them in
        // place instead of asking the adapter for a second holder.
        setItemAnimator(new DefaultItemAnimator()
        {
            @Override
            public boolean canReuseUpdatedViewHolder(ViewHolder viewHolder, List<Object> payloads)
            {
                // Header and footer rows reuse their one holder during change animations; other
                // rows get the default decision.
                return viewHolder.getItemViewType() == HeaderFooterAdapter.ITEM_HEADER
                    || viewHolder.getItemViewType() == HeaderFooterAdapter.ITEM_FOOTER
                    || super.canReuseUpdatedViewHolder(viewHolder, payloads);
            }
        });

        initTouchListener();
    }
    
    public void setFooterView(ViewHolder footerView)
    {
        Adapter adapter = getAdapter();
        // With no adapter or another adapter type, the call is silently ignored, so setAdapter
        // must come first.
        if (!(adapter instanceof HeaderFooterAdapter))
            return;
        
        ((HeaderFooterAdapter) adapter).footerView = footerView;
    }
    
    public void setHeaderView(ViewHolder headerView)
    {
        Adapter adapter = getAdapter();
        if (!(adapter instanceof HeaderFooterAdapter))
            return;
        
        ((HeaderFooterAdapter) adapter).headerView = headerView;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        this.longClickListener = listener;
    }

    /**
     * Each call registers one more touch listener.
     */
    public void initTouchListener()
    {
        addOnItemTouchListener(new OnItemTouchListener()
        {
            // One instance is shared by all events, so it holds the view, position and item count
            // from the latest event over a child.
            TapListener tapListener = new TapListener();
            
            // Create our touch gesture detector with the above simple tap listener.
            GestureDetector gestureDetector = new GestureDetector(CustomRecyclerView.this.getContext(),
                tapListener);
            
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
            {}
            
            // Feed touch events to the detector.
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView recyclerView, MotionEvent motionEvent)
            {
                // First find the tapped view and include it in the tap listener state.
                tapListener.tappedView = recyclerView.findChildViewUnder(motionEvent.getX(),
                    motionEvent.getY());
                
                // If we found a tapped view, update the index state and continue with the gesture detector.
                if (null != tapListener.tappedView)
                {
                    // Get the index.
                    tapListener.itemCount = recyclerView.getAdapter().getItemCount();
                    // The item count is captured alongside the position so the tap handlers can
                    // detect a data change between touch and gesture.
                    tapListener.position = recyclerView.getChildPosition(tapListener.tappedView);
                    
                    // Continue to feed touch events to the detector.
                    gestureDetector.onTouchEvent(motionEvent);
                }
                
                // Always false, so the RecyclerView keeps scrolling and dispatching to children,
                // and onTouchEvent above is never invoked.
                return false;
            }
            
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean flag)
            {}
            
            /**
             * Handle taps and long presses on the items of the RecyclerView.
             */
            class TapListener extends GestureDetector.SimpleOnGestureListener
            {
                View tappedView;
                int position;
                int itemCount;
                
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // A click fires only if the item count still matches the one captured with the
                    // position. For example, if 10 was recorded and an item was removed before the
                    // finger lifted (now 9), the stale position is not reported.
                    if (itemCount == CustomRecyclerView.this.getAdapter().getItemCount()
                        && null != CustomRecyclerView.this.clickListener)
                    {
                        CustomRecyclerView.this.clickListener.onItemClick(tappedView, position);
                        
                        return true;
                    }
                    
                    return false;
                }
                
                @Override
                public void onLongPress(MotionEvent e)
                {
                    // Uses the same item-count check as a single tap.
                    if (itemCount == CustomRecyclerView.this.getAdapter().getItemCount()
                        && null != CustomRecyclerView.this.longClickListener)
                    {
                        CustomRecyclerView.this.longClickListener.onItemLongClick(tappedView, position);
                    }
                }
            }
        });
    }

    /**
     * Subclasses must override getItemCount, getItemViewType and onCreateViewHolder for their own
     * rows.
     */
    public abstract static class HeaderFooterAdapter<T extends ViewHolder> extends Adapter<T>
    {
        /**
         * Subclass view types must avoid 1 and 2; type 0 is what the base returns for any other
         * row.
         */
        public static final int ITEM_HEADER = 1;
        public static final int ITEM_FOOTER = 2;
        
        private T headerView;
        private T footerView;

        /**
         * Counts only the header and footer: 0, 1 or 2.
         */
        @Override
        public int getItemCount()
        {
            // Compute the number of items.
            return (null != this.headerView ? 1 : 0) + (null != this.footerView ? 1 : 0);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so an id follows its position, not its content.
            return position;
        }

        /**
         * With both header and footer set and a count of 2, position 0 gives 1 and position 1
         * gives 2. With only a footer set, position 0 fails the header test and gives 2.
         */
        @Override
        public int getItemViewType(int position)
        {
            // Check for a header view.
            if (position == 0 && null != this.headerView)
            {
                return HeaderFooterAdapter.ITEM_HEADER;
            }
            // Check for a footer view.
            else if (position == getItemCount() - 1 && null != this.footerView)
            {
                return HeaderFooterAdapter.ITEM_FOOTER;
            }
            
            return 0;
        }

        /**
         * For header and footer types it returns the same stored holder every time, which is why
         * the animator above must reuse it. Other types get null here.
         */
        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Check for a header view.
            if (viewType == HeaderFooterAdapter.ITEM_HEADER)
            {
                return this.headerView;
            }
            // Check for a footer view.
            else if (viewType == HeaderFooterAdapter.ITEM_FOOTER)
            {
                return this.footerView;
            }

            return null;
        }
    }
    
    /**
     * Concrete holder that only wraps a view, because ViewHolder itself is abstract.
     */
    public static class SimpleViewHolder extends ViewHolder
    {
        public SimpleViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
