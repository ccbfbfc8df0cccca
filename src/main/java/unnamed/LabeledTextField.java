/*
 * A form item that draws an optional label above a bordered one-line box holding a value. Fire or
 * a digit key 1 to 9, while the item is focused, opens the app's text box, and onTextEntered
 * stores the typed text through setValueText. setValueText keeps the real value but derives the
 * text shown in the box: stars for password input and a cut first line ending in "..." when the
 * text would wrap. The inputOpen flag stops a second text box from opening until the callback
 * arrives. The item's height is fixed in the constructor from the fonts and padding.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class LabeledTextField extends FormItem implements InputCallback
{
    private Font valueFont;
    private Font labelFont;
    
    private int labelBaseline;
    private int valueBaseline;
    
    private String value = "";
    /**
     * The one-line form of value that paint draws; it is rebuilt only in setValueText.
     */
    private String displayText = "";
    /**
     * MIDP TextField constraint flags, passed on to the text box and checked for PASSWORD.
     */
    private int inputFlags;
    private String label;
    private int maxLength;
    private int labelHeight;
    private int fieldHeight;
    
    /**
     * Set when the text box opens and cleared when any text or null comes back.
     */
    private boolean inputOpen = false; 
    
    public LabeledTextField(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, 
            BaseScreen screen,
            Font valueFont, int constraints, int maxLength, String label, Font labelFont)
    {
        super(x, anchor, paddingTop, paddingBottom, paddingLeft, paddingRight, screen);

        if (valueFont != null)
        {
            this.valueFont = valueFont;            
        }
        else
        {
            this.valueFont = FileUtils.defaultFont;
        }
        
        if (labelFont != null)
        {
            this.labelFont = labelFont;            
        }
        else
        {
            this.labelFont = FileUtils.defaultFont;
        }

        this.inputFlags = constraints;
        this.maxLength = maxLength;
        // A colon is added to a non-empty label; a null or empty label leaves the field null, so
        // no label row is drawn or counted.
        if (label != null && label.length() > 0)
        {
            this.label = label + ":";
        }
        
        fieldHeight = this.valueFont.getHeight() + 4;
        if (this.label != null && this.label.length() > 0)
        {
            // The height covers label, box and one pixel: with a label font of 14 and a value font
            // of 12, the box is 16 and the total 14 + 16 + 1 = 31, before padding.
            labelHeight = this.labelFont.getHeight() + fieldHeight + 1;
        }
        else
        {
            labelHeight = fieldHeight + 1;
        }
        // The baseline comes from the value font but is also used for the label; the value sits 3
        // pixels lower inside the box.
        labelBaseline = FileUtils.getBaseline(this.valueFont);
        valueBaseline = labelBaseline + 3;
    }
    
    public void setValueText(String newValue)
    {
        if (newValue != null)
        {
            value = newValue;
        }
        else
        {
            value = "";
        }
        String valueToShow = value;
        // password input is shown masked
        if ((inputFlags & TextField.PASSWORD) != 0)
        {
            char[] pwdChars = value.toCharArray();
            for (int i=0; i<pwdChars.length; i++)
            {
                pwdChars[i] = '*';
            }
            valueToShow = String.valueOf(pwdChars);  
        }
        // The wrap width equals the width of the drawn box.
        String[] lines = TextUtil.wrapLines(valueToShow, 
                valueFont, 
                maxWidth - x - paddingLeft - paddingRight - 1, 
                maxWidth - x - paddingLeft - paddingRight - 1,
                false); 
        // When the text needs two or more lines, the first line loses its last three characters
        // and gets "...", so "abcdefgh" becomes "abcde..."; Math.max keeps very short lines from a
        // negative index.
        if (lines.length < 2)
        {
            displayText = valueToShow;
        }
        else
        {
            String line = lines[0];
            line = line.substring(0, Math.max(0, line.length() - 3));
            line += "...";
            displayText = line;
        }
        
        repaintScreen();
    }

    public String getValue()
    {
        return value;
    }
    
    public void paint(Graphics g)
    {
        int yp = y;
        
        g.setFont(valueFont);
        if (label != null && label.length() > 0)
        {
            g.setColor(0);        
            g.setFont(labelFont);
            g.drawString(label, x + paddingLeft, yp + paddingTop + labelBaseline, Graphics.BASELINE | Graphics.LEFT);
            yp += labelFont.getHeight();
        }
        
        if (focused)
        {
            if (pressed)
            {
                // (51, 102, 153)
                g.setColor(0x336699);
            }
            else
            {
                // (102, 153, 204)
                g.setColor(0x6699cc);
            }
            g.fillRect(x + paddingLeft, 
                    yp + paddingTop, maxWidth - x - paddingLeft - paddingRight - 1, fieldHeight);
        }
        else
        {
            g.setColor(0xffffff);
            g.fillRect(x + paddingLeft, 
                    yp + paddingTop, maxWidth - x - paddingLeft - paddingRight - 1, fieldHeight);
        }
        
        g.setColor(0);
        g.drawRect(x + paddingLeft, yp + paddingTop, 
                maxWidth - x - paddingLeft - paddingRight - 1, fieldHeight);
        
        if (focused)
        {
            g.setColor(0xffffff);
        }
        else
        {
            g.setColor(0);
        }
        g.setFont(valueFont);
        
        g.drawString(displayText, x + paddingLeft + 4, yp + paddingTop + valueBaseline, Graphics.BASELINE | Graphics.LEFT);
    }

    public boolean isSelectable()
    {
        return true;
    }
    
    public boolean onKey(int key, int direction)
    {
        // fire or a digit key 1-9 opens the input screen once
        if ((direction == Canvas.FIRE || (Canvas.KEY_NUM1 <= key && key <= Canvas.KEY_NUM9)) 
                && isFocused() && !this.inputOpen)
        {
            this.inputOpen = true;
            app.showTextBox(null, this, 
                    label, value, maxLength, inputFlags, false, null,
                    null, false);
        }

        //pass to containers to handle focus
        return false;
    }

    public int getHeight()
    {
        return labelHeight + paddingTop + paddingBottom;
    }

    public void onTextEntered(String text)
    {
        // A null result leaves the value unchanged; both paths allow the text box to open again.
        if (text != null)
        {
            this.inputOpen = false;
            setValueText(text);
        }
        else
        {
            this.inputOpen = false;
        }
    }
}
