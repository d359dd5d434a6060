package com.telvelix.vvm.FpVoicemailSystem.Effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * Bar waveform: one bar per value of the data list, barGap pixels apart, scaled so the largest
 * value fills the height. Bars before firstPartNum are the played part and use the second pencils,
 * the rest use the first pencils.
 */
public class SimpleWaveform extends View {

    public int modeDirection;       // 1: bars from left to right, 2: from right to left
    public int modeAmp;             // bars grow from the zero line 1: both ways, 2: up, 3: down
    public int modeHeight;          // values fill 1: half the room, 2: all of it
    public int modeZero;            // zero line 1: at the top, 2: in the middle, 3: at the bottom
    public int modePeak;            // peak marks on 1: both ends of a bar, 2: its upper end, 3: its lower end
    public boolean showBar;
    public boolean showPeak;
    public boolean showXAxis;
    public int barGap;
    public int firstPartNum;
    public Paint xAxisPencil;
    public Paint barPencilFirst;
    public Paint barPencilSecond;
    public Paint peakPencilFirst;
    public Paint peakPencilSecond;
    public ClearScreenListener clearScreenListener;

    private List<Integer> myDataList;

    public SimpleWaveform(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts with no data and plain pencils, so the view draws before it is set up.
     */
    public void init() {
        myDataList = new LinkedList<Integer>();
        xAxisPencil = new Paint();
        barPencilFirst = new Paint();
        barPencilSecond = new Paint();
        peakPencilFirst = new Paint();
        peakPencilSecond = new Paint();
    }

    public void setDataList(List<Integer> dataList) {
        myDataList = dataList;
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clearScreenListener != null) {
            clearScreenListener.clearScreen(canvas);
        }
        if (myDataList == null) {
            return;
        }
        // Y of the zero line: 1 is the top edge, 2 the middle and 3 the bottom. For example, a
        // height of 200 with modeZero 2 puts it at 100.
        float zero = modeZero == 1 ? 0 : modeZero == 2 ? getHeight() / 2f : getHeight();
        // With the zero line in the middle a bar can only reach half the height, and modeHeight 1
        // halves that again. For example, height 200, modeZero 2 and modeHeight 1 give a room of
        // 50.
        float room = (modeZero == 2 ? getHeight() / 2f : getHeight()) * (modeHeight == 1 ? 0.5f : 1f);
        if (showXAxis) {
            canvas.drawLine(0, zero, getWidth(), zero, xAxisPencil);
        }

        // Starting at 1 keeps the division below from being by zero when the list is empty or
        // holds only zeros and negatives.
        int max = 1;
        for (int value : myDataList) {
            max = Math.max(max, value);
        }
        int i = 0;
        for (int value : myDataList) {
            // Bar i sits i * barGap from the left edge, or from the right edge with modeDirection
            // 2.
            float x = modeDirection == 2 ? getWidth() - i * barGap : i * barGap;
            // The largest value gets the full room. For example, room 50, value 30 and max 60 give
            // a length of 25.
            float length = room * value / max;
            // With modeAmp 1 the length is split evenly above and below the zero line.
            float top = modeAmp == 3 ? zero : zero - (modeAmp == 1 ? length / 2 : length);
            float bottom = modeAmp == 2 ? zero : zero + (modeAmp == 1 ? length / 2 : length);
            // Played status goes by position in the list, not by value.
            boolean played = i < firstPartNum;
            if (showBar) {
                canvas.drawLine(x, top, x, bottom, played ? barPencilSecond : barPencilFirst);
            }
            if (showPeak) {
                Paint peakPencil = played ? peakPencilSecond : peakPencilFirst;
                // modePeak 3 skips the upper mark and modePeak 2 the lower one, so 1 draws both.
                if (modePeak != 3) {
                    canvas.drawPoint(x, top, peakPencil);
                }
                if (modePeak != 2) {
                    canvas.drawPoint(x, bottom, peakPencil);
                }
            }
            i++;
        }
    }

    public interface ClearScreenListener {
        void clearScreen(Canvas canvas);
    }
}
