/*
 * Sizes the game screen for the device's display density and the current screen size. The
 * constructor maps the display density to one of four levels and picks board offsets for that
 * level. It also decodes the board and header bitmaps and builds shared Paint objects. Offsets are
 * written at the medium-density reference and converted with escala, so densidad must be set
 * before any scaling. calcula derives the 12 tile coordinates, the text paints and the button-bar
 * heights from width and height, and setDim reruns it after a resize. Flags load separately
 * through calculaBanderas.
 */
package org.drademex.angrysticks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.ImageUtil;
import org.drademex.angrysticks.util.manager.FlagManager;

/*
 * Esta clase provee los datos relacionados con la densidad del terminal, para poder escalar las imagenes.
 */
public class Dimension {
	/**
	 * The constants are ordered by density, so a test such as densidad > MDPI selects exactly HDPI
	 * and XHDPI.
	 */
	public static final int LDPI = 0;
	public static final int MDPI = 1;
	public static final int HDPI = 2;
	public static final int XHDPI = 3;
	private int height;
	private int width;
	/**
	 * Kept after construction because calcula and calculaBanderas read dimensions and decode
	 * drawables through it later.
	 */
	private Resources res;
	public int densidad;
	public Bitmap baldosa;
	public Bitmap cabeceramain;
	public Bitmap cabeceratablero;
	
	public Bitmap baldosaverdex4;
	public Bitmap baldosaazulx6;
	public Bitmap baldosarojax12;
	public Bitmap bolitaverde;
	public Bitmap bolitaroja;
	/**
	 * Twelve column and twelve row coordinates, indexes 0 to 11, filled by calcula and read
	 * through getBaldosaX and getBaldosaY.
	 */
	private int baldosaX[];
	private int baldosaY[];
	public Paint p_cabecera_izq;
	public Paint p_cabecera_der;
	public Paint p_cabecera_cent;
	public Paint p_botonera;
	public Paint p_filo_botonera;
	public Paint p_cabecera_app_name;
	public Paint p_cabecera_partida;
	public Paint p_cabecera_tiempo;
	public Paint p_chat_rojo;
	private int yTablero;
	private int xTablero;
	public int textNameY;
	private int ladoImagenTablero;
	public int textPuntosY;
	public Bitmap facebookImage_me;
	public Typeface font;
	//---- Para escala de botonera -----//
	public int botoneraHeight;
	public int palilloHeight;
	public int botonesHeight;
	//---- Para escala de imagen facebook -----//
	public int facebookImageMeY;
	public int facebookImageMeX;
	//---Para banderas
	public int flagImageMeX;
	public int flagImageMeY;
	//Banderas
	public Bitmap flag_me;
	public Bitmap flag_oponent;
	
	public int getLadoImagenTablero() {
		return ladoImagenTablero;
	}
	
	private String imageSize;
		
	public Dimension(int width, int height, Resources res){
		this.height = height;
		this.width = width;
		this.res = res;
		float den = res.getDisplayMetrics().density;
		// A density matching none of the four values leaves densidad at its default 0, so the
		// device is treated as LDPI.
		if (Float.compare(den, 0.75f) == 0) this.densidad = Dimension.LDPI;
		else if (Float.compare(den, 1f) == 0) this.densidad = Dimension.MDPI;
		else if (Float.compare(den, 1.5f) == 0) this.densidad = Dimension.HDPI;
		else if (Float.compare(den, 2f) == 0) this.densidad = Dimension.XHDPI;
		baldosa = BitmapFactory.decodeResource(res, R.drawable.baldosa);
		cabeceramain = BitmapFactory.decodeResource(res, R.drawable.cabeceramain);
		cabeceratablero = BitmapFactory.decodeResource(res, R.drawable.cabeceratablero);
		facebookImage_me =  ImageUtil.getRoundedCornerBitmap(res.getDrawable(R.drawable.no_user_image), 8, true);
		baldosaverdex4 = BitmapFactory.decodeResource(res, R.drawable.baldosaverdex4);
		baldosaazulx6 = BitmapFactory.decodeResource(res, R.drawable.baldosaazulx6);
		baldosarojax12 = BitmapFactory.decodeResource(res, R.drawable.baldosarojax12);
		bolitaverde = BitmapFactory.decodeResource(res, R.drawable.bolitaverde);
		baldosaX = new int[12];
		baldosaY = new int[12];
		p_cabecera_izq = new Paint();
		p_cabecera_der = new Paint();
		p_cabecera_cent = new Paint();
		p_botonera = new Paint();
		p_filo_botonera = new Paint();
		p_cabecera_app_name = new Paint();
		p_cabecera_partida = new Paint();
		p_cabecera_tiempo = new Paint();
		p_chat_rojo = new Paint();
		p_chat_rojo.setStyle(Paint.Style.FILL);
		p_chat_rojo.setTextSize(res.getDimension(R.dimen.texto25));
		p_chat_rojo.setTextAlign(Paint.Align.CENTER);
		p_chat_rojo.setTypeface(Typeface.DEFAULT_BOLD);
		p_chat_rojo.setColor(Color.RED);
		font = Typeface.createFromAsset(res.getAssets(), "GIGI.TTF");
		// Set for all densities, but the LDPI branch below replaces it with escala(10); this call
		// must follow the density selection because escala reads densidad.
		textNameY = escala(36);
		if (densidad == Dimension.LDPI) {
			yTablero = 30;
			xTablero = 6;
			ladoImagenTablero = 24;
			textPuntosY = escala(23);
			textNameY = escala(10);
			setImageSize("square");
		}
		else if (densidad == Dimension.MDPI) {
			yTablero = 58;
			xTablero = 2;
			ladoImagenTablero = 50;
			textPuntosY = escala(50);
			setImageSize("square");
		}
		else if (densidad == Dimension.HDPI) {
			// These are reference offsets, scaled later: on HDPI yTablero 93 becomes escala(93) =
			// round(139.5) = 140 pixels.
			yTablero = 93;
			xTablero = 3;
			ladoImagenTablero = 75;
			textPuntosY = escala(50);
			setImageSize("normal");
		}
		else if (densidad == Dimension.XHDPI) {
			yTablero = 115;
			xTablero = 3;
			ladoImagenTablero = 100;
			textPuntosY = escala(50);
			setImageSize("large");
		}
		// Runs last because it scales xTablero and yTablero and sets up the Paint objects created
		// above.
		calcula();
	}
	/**
	 * Rounds to the nearest pixel of the current height, e.g. 1.042 percent of 800 is 8.336,
	 * giving 8.
	 */
	public int percentHeight(float percent) {
	    int result = 0;
	    result = Math.round(height * percent / 100);
	    return result;
	}
	public int percentWidth(float percent) {
	    int result = 0;
	    result = Math.round(width * percent / 100);
	    return result;
	}
	public int getHeight() {
		return height;
	}
	/**
	 * Changing height or width alone does not recompute the tile coordinates or bar heights;
	 * setDim does.
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public Resources getRes() {
		return res;
	}
	public void setRes(Resources res) {
		this.res = res;
	}
	public void setDim(int width, int height) {
		this.height = height;
		this.width = width;
		calcula();
	}
	public int getDensidad() {
		return densidad;
	}
	//devuelve la coordenada x de la baldosa.
	public int getBaldosaX(int i) {
		// Index -1 is one column step left of column 0, shifted right by escala(6): at MDPI with
		// width 320 the step is 29, giving -29 + 6 = -23. Index 11 is measured back from the right
		// edge instead of the stored value, and any index outside -1 to 11 throws
		// ArrayIndexOutOfBoundsException.
		if (i == -1) return ((baldosaX[1]-baldosaX[0])*-1)+escala(6);
		else if (i == 11) return width-escala(xTablero);
		else return baldosaX[i];
	}
	//devuelve la coordenada y de la baldosa.
	public int getBaldosaY(int i) {
		// Row -1 steps back by (height - escala(148)) / 11 with integer division: at MDPI with
		// height 480 that is 332 / 11 = 30, so 58 - 30 = 28.
		if (i == -1) return (escala(yTablero) - ((Math.round((height-escala(148)) / 11))*1)); 
		else return baldosaY[i];
	}
	private void calcula() {
		// baldosas x horizontales
		for (int x=0;x<12;x++) {
			// width / 11 is integer division, so the step is truncated before Math.round: at MDPI
			// with width 320 and xTablero 2, column 3 lies at 2 + 29 * 3 = 89.
			baldosaX[x] = escala(xTablero) + Math.round(width / 11)*x;
		}
		// baldosas y verticales
		for (int y=0;y<12;y++) {
			// Row spacing depends only on density, not on height: on HDPI escala(332) = 498, step
			// 45, so row 1 lies at 140 + 45 = 185.
			baldosaY[y] = escala(yTablero) + Math.round(escala(332) / 11)*y;
		}
		p_cabecera_izq.setStyle(Paint.Style.FILL);
		p_cabecera_izq.setTextSize(res.getDimension(R.dimen.texto10));
		p_cabecera_izq.setTextAlign(Paint.Align.LEFT);
		p_cabecera_izq.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_izq.setColor(Color.WHITE);
		p_cabecera_der.setStyle(Paint.Style.FILL_AND_STROKE);
		p_cabecera_der.setTextSize(res.getDimension(R.dimen.texto10));
		p_cabecera_der.setTextAlign(Paint.Align.RIGHT);
		p_cabecera_der.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_der.setColor(Color.WHITE);
		p_cabecera_cent.setStyle(Paint.Style.FILL_AND_STROKE);
		p_cabecera_cent.setTextSize(res.getDimension(R.dimen.texto15));
		p_cabecera_cent.setTextAlign(Paint.Align.CENTER);
		p_cabecera_cent.setTypeface(Typeface.SANS_SERIF);
		p_cabecera_cent.setColor(Color.WHITE);
		p_cabecera_partida.setStyle(Paint.Style.FILL_AND_STROKE);
		// HDPI and XHDPI use the texto20 dimension, LDPI and MDPI texto25.
		if (densidad > Dimension.MDPI) p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto20));
		else  p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto25));
		p_cabecera_partida.setTextAlign(Paint.Align.RIGHT);
		p_cabecera_partida.setTypeface(font);
		p_cabecera_partida.setColor(Color.WHITE);
		p_cabecera_tiempo.setStyle(Paint.Style.FILL_AND_STROKE);
		if (densidad > Dimension.MDPI) p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto20));
		else  p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto25));
		p_cabecera_tiempo.setTextAlign(Paint.Align.LEFT);
		p_cabecera_tiempo.setTypeface(font);
		p_cabecera_tiempo.setColor(Color.WHITE);
		p_cabecera_app_name.setStyle(Paint.Style.FILL_AND_STROKE);
		p_cabecera_app_name.setTextSize(res.getDimension(R.dimen.texto25));
		p_cabecera_app_name.setTextAlign(Paint.Align.CENTER);
		p_cabecera_app_name.setTypeface(font);
		p_cabecera_app_name.setColor(Color.WHITE);
		p_botonera.setStyle(Paint.Style.FILL);
		p_botonera.setColor(Color.LTGRAY);
		p_filo_botonera.setStyle(Paint.Style.STROKE);
		p_filo_botonera.setStrokeWidth(2f);
		p_filo_botonera.setColor(Color.BLACK);
		//botonera
		if (densidad > Dimension.MDPI) {//Hdpi o Xhdpi
			// Above MDPI means HDPI or XHDPI; on an 800-pixel-high screen 25.58 percent is
			// 204.64, rounded to 205.
			botoneraHeight = percentHeight(25.58f);
			// Both scale with screen height: on an 800-pixel screen 87.42 percent is 699.36,
			// rounded to 699.
			palilloHeight = percentHeight(87.42f);
			botonesHeight = percentHeight(87.83f);
		}
		else {//Ldpi y Mdpi
			// On a 480-pixel-high screen 29.58 percent is 141.98, rounded to 142.
			botoneraHeight = percentHeight(29.58f);
			palilloHeight = percentHeight(85.42f);
			botonesHeight = percentHeight(85.83f);
		}
		//imagen facebook
		facebookImageMeX = escala(1);
		facebookImageMeY = escala(1);
		//flag
		flagImageMeX = percentWidth(1.563f);
		flagImageMeY = percentHeight(1.042f);
	}
	public void calculaBanderas() {
		// Not called by the constructor; both GlobalBean players must be set first, and each
		// country is turned into the resource id decoded here.
		flag_me = BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getUsuario().getPais()));
		flag_oponent = BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getOponente().getPais()));
	}
	/*
	 * Función para escalar los píxeles dependiendo de la densidad de la pantalla. El método parte de una referencia MDPI y los escala a ella.
	 *
	 */
	public int escala(int pixeles) {
		// Returns 0 if densidad holds a value other than the four levels: LDPI turns 36 into 27,
		// HDPI into 54, XHDPI into 72.
		int salida = 0;
		if (densidad == Dimension.LDPI) salida = Math.round((float)pixeles*0.75f);
		else if (densidad == Dimension.MDPI) salida = pixeles;
		else if (densidad == Dimension.HDPI) salida = Math.round((float)pixeles*1.5f);
		else if (densidad == Dimension.XHDPI) salida = pixeles*2;
		return salida;
	}
	public String getImageSize() {
		return imageSize;
	}
	/**
	 * The constructor sets "square" for LDPI and MDPI, "normal" for HDPI and "large" for XHDPI.
	 */
	public void setImageSize(String imageSize) {
		this.imageSize = imageSize;
	}
}
