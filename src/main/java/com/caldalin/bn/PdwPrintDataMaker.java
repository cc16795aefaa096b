/*
 * Turns a JSON array of print items into a list of byte chunks for a receipt printer, using a 58
 * mm writer when the width argument is 58 and an 80 mm writer otherwise. Each item's type picks
 * how it is written: text, QR code image, barcode printed as plain text, or an image loaded from a
 * URL. Text goes into the writer's buffer, and before each image that buffer is moved into the
 * list so the chunks stay in item order. The list ends with a partial cut and a buzz.
 */
package com.caldalin.bn;

import am.util.printer.PrintDataMaker;
import am.util.printer.PrinterWriter;
import am.util.printer.PrinterWriter58mm;
import am.util.printer.PrinterWriter80mm;

import android.content.Context;
import android.graphics.Bitmap;

import com.caldalin.plugins.MposUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public  class PdwPrintDataMaker implements PrintDataMaker{
	private String TAG = "PdwPrintDataMaker";

	private JSONArray printData;

	String KEY_TEXT = "text";
	String KEY_TYPE = "type";
	String KEY_SIZE = "size";

	int PRINTTYPE_TEXT = 1;
	int PRINTTYPE_IMAGEURL = 2;
	int PRINTTYPE_BARCODE = 3;
	int PRINTTYPE_QRCODE = 4;

	private Context context;

    private int printerType;
	
	public PdwPrintDataMaker(Context context, JSONArray data){
		this.context = context;
		printData = data;
	}

	@Override
	public List<byte[]> getPrintData(int printerType) {
		List<byte[]> data = new ArrayList<byte[]>();
		try
		{
			PrinterWriter printer;
			// Any width other than 58, for example 76, gets the 80 mm writer.
			if(printerType == 58)
	        {
				printer = new PrinterWriter58mm();
	        }
			else
			{
	            printer = new PrinterWriter80mm();
			}
			
			// The centre alignment is sent as its own first chunk.
			printer.setAlignCenter();
			data.add(printer.getDataAndReset());
	        for(int i=0; i<printData.length(); i++) {
	        	JSONObject obj = printData.getJSONObject(i);
	            String text = obj.optString(KEY_TEXT);
	            int type = obj.optInt(KEY_TYPE);
	            int size = obj.optInt(KEY_SIZE);
	            // A missing key reads as 0, so any size other than 2 becomes 1, and setFontSize
	            // only ever gets 0 or 1.
	            if (size != 2) {
	                size = 1;
	            }
	            printer.setFontSize(size-1);
	            if (type == PRINTTYPE_TEXT) {
	                printer.print(text);
	                printer.printLineFeed();
	            } 
	            else if(type == PRINTTYPE_QRCODE) {
	                Bitmap bitmap = MposUtils.createQRImage(text);
	                if (bitmap != null) {
	                	// The image bytes are made first, but the buffered text is added to the
	                	// list before them, so earlier items still print above the image.
	                	ArrayList<byte[]> qrImageData = printer.getImageByte(bitmap);
	                	data.add(printer.getDataAndReset());
	                	data.addAll(qrImageData);
	                }
	                printer.printLineFeed();
	            }
	            else if (type == PRINTTYPE_BARCODE) {
	                printer.print(text);
	                printer.printLineFeed();
	            }
	            else if(type == PRINTTYPE_IMAGEURL) {
	                // Unlike the QR branch, no line feed follows a URL image.
	                Bitmap bitmap = MposUtils.createBitmapFromUrl(text);
	                if (bitmap != null) {
	                	ArrayList<byte[]> urlImageData = printer.getImageByte(bitmap);
	                	data.add(printer.getDataAndReset());
	                	data.addAll(urlImageData);
	                }
	            }
	        }
	        
	        printer.feedPaperCutPartial();
			printer.feedBuzz();

			data.add(printer.getDataAndClose());

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
