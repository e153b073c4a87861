package com.cyvonex.app_school.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the selected item sits in the middle row between its neighbours. A drag
 * turns the wheel and lets it settle on the nearest item; a tap on a neighbour turns to it. With
 * looping on, the wheel runs on past either end.
 */
public class WheelView extends View {

    private static final int VISIBLE_ROWS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private boolean loop;
    private int initialPosition;
    private int selectedPosition;
    /** Pixels the wheel is turned past the selected item while a finger is on it. */
    private float dragOffset;
    private float downY;
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(List<String> items, int selectedPosition) {
        this.items = items;
        this.initialPosition = selectedPosition;
        this.selectedPosition = selectedPosition;
        dragOffset = 0;
        invalidate();
    }

    public void setIsLoop(boolean loop) {
        this.loop = loop;
    }

    public String getSelectedItem() {
        return items.isEmpty() ? "" : items.get(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Turns back to the position given with the items. */
    public void reset() {
        selectedPosition = initialPosition;
        dragOffset = 0;
        invalidate();
    }

    private float rowHeight() {
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ROWS : 1;
    }

    /** The position steps away from the selected one, or -1 past an end without looping. */
    private int positionAt(int steps) {
        int position = selectedPosition + steps;
        if (loop) {
            return ((position % items.size()) + items.size()) % items.size();
        }
        return position >= 0 && position < items.size() ? position : -1;
    }

    private void turn(int steps) {
        int position = positionAt(steps);
        if (position < 0) {
            position = steps < 0 ? 0 : items.size() - 1;
        }
        selectedPosition = position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float row = rowHeight();
        paint.setTextSize(row * 0.5f);
        float centerY = getHeight() / 2f;
        for (int i = -VISIBLE_ROWS / 2 - 1; i <= VISIBLE_ROWS / 2 + 1; i++) {
            int position = positionAt(i);
            if (position < 0) {
                continue;
            }
            paint.setColor(i == 0 && dragOffset == 0 ? Color.parseColor("#F5A623") : Color.parseColor("#666666"));
            float y = centerY + i * row + dragOffset + row * 0.18f;
            canvas.drawText(items.get(position), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        float row = rowHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Whole rows dragged past the middle turn the wheel by that many items.
                int steps = (int) (-dragOffset / row);
                if (steps != 0) {
                    turn(steps);
                    dragOffset += steps * row;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(event.getY() - downY) < row / 4) {
                    // A tap: turn to the row that was tapped.
                    turn(Math.round((event.getY() - getHeight() / 2f) / row));
                } else {
                    turn(Math.round(-dragOffset / row));
                }
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
