package org.drademex.angrysticks.util;

import org.drademex.angrysticks.Dimension;

public class StringUtil {

	/**
	 * Gives 1 to mult inclusive when mult is positive, so 6 yields 1..6; a mult of 0 always yields
	 * 1.
	 */
	public static int getAlea(int mult) {
	    return (int)(java.lang.Math.random() * mult) + 1;
	}
	
	/**
	 * @param val caracteres a pasar a numero
	 * @return valor entero, o -1 si no es un número
	 */
	public static int parseInt(String val) {
		int ret = -1;
		try {
			ret = Integer.parseInt(val);
		}catch(Exception ex) {
			// Null and malformed text both end up here, and "-1" itself also returns -1, so it
			// can't be told apart from a failure.
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Returns true only with one '@', the last '.' after it, ASCII letters or digits elsewhere,
	 * dots only before the '@', and two or more characters both between the '@' and the last '.'
	 * and after it.
	 */
	public static boolean validarMail(String m) {
		int pos1=0;
		int pos2=0;
		int x=0;
		int a=0;
		char v;
		boolean b=false;
		if (m.indexOf("@") >=0  && m.indexOf(".") >=0 && m.indexOf("\n") < 0)
		{			
			                 v = m.charAt(0); // m holds an '@' here, so it is not empty
			                 if (v=='@' || v=='.') // si el email empieza con un @ o un punto retorna false
                                                    		 b=false;
			 	     else 
		                           {   
		                              // encuentra la @ y almacena en int pos1 la posicion donde se encuantra.
				               for(int i=1;i < m.length();i++)		
			                          {
				                        v=m.charAt(i);
				                        if (v=='@')
				                        {  
					                     // Overwritten on each match, so pos1 and pos2 end at the
					                     // last '@' and the last '.'.
					                     pos1=i;
				                        }
			                           }
			                         // encuentra el . y almacena en in t pos2 la posicion donde se encuantra.
			                         for(int i=1;i < m.length();i++)		
				                 {
					                 v=m.charAt(i);
					                 if (v=='.')
					                 { 
						           pos2=i;
					                 }	
				                  }
		                         // el ultimo punto debe ir despues de la arroba
		                         if (pos2 <= pos1)
		                        	 return false;
		                         String cadena1=m.substring(0,pos1); 
		                         String cadena2=m.substring(pos1+1,pos2);
		                         String cadena3=m.substring(pos2+1,m.length());
		                         
		                         // Evalua la primera cadena que es desde el princpiooo hasta la arroba que incluye letras numeros y el punto.
		                         for( int i=0;i < cadena1.length();i++)
			                 { 				
				                 a=cadena1.codePointAt(i);
				                  if( (a>47 && a<58) || (a>64 && a<91) || (a>96 && a<123) || (a==46)    )
					            {
					             x=x+1;		
					           }
				                    
			                  }
		
			                  // Evalua si la cadena desde la @ hasta el punto incluyendo numeros y letras.
			                  for( int i=0;i < cadena2.length();i++)
				             {
				                a=cadena2.codePointAt(i);
				                 if( (a>47 && a<58) || (a>64 && a<91) || (a>96 && a<123))
					             {
					              		x=x+1;		
					             }
			
				              }
			                  // Evalua desde el punto hasta el final si solo hay numeros y letras.
			                  for( int i=0;i < cadena3.length();i++)
				            {
				              a=cadena3.codePointAt(i);		
				               if( (a>47 && a<58) || (a>64 && a<91) || (a>96 && a<123))
					          {
					           x=x+1;		
					          }
			
				           }
		
			             if(x== m.length()-2 )			 // si la cantidad de caracteres que evalua en las 3 cadenas son exactamente el tamaño de la cadena-2	
			                {
				         if(pos1 !=0 && pos2 !=0  &&  pos1+2 < pos2 )  // si hay al menos dos caracteres entre la arroba y el punto
				            {        
					        if( m.length()-1 >= pos2+2 )  // si hay al menos dos caracteres despues del punto
					          {
					          b=true;
					           }
				                else 
					         b=false;
				             }
				          else
				            b=false;	
	                                }
                        		 else 
					    b=false;
                               }
		}
                else
	               b=false;
		       return b;
		
		
         }
	
	public static String replaceCharAt(String s, int pos, char c) {
		// pos must lie in 0..length-1; ("gato", 1, 'o') gives "goto".
		return s.substring(0,pos) + c + s.substring(pos+1);
	}
	
	/**
	 * Fills at most four lines. Once the fourth overflows, every later word is dropped. ("hola que
	 * tal amigo", 9) gives {"hola que ", "tal ", "amigo ", ""}.
	 */
	public static String[] getFrases(String ori, int limite) {
		String[] arrRet = {"", "", "", ""};
		String[] arrOri = ori.split(" ");
		
		int act=0, iret=0;
		for(int i=0; i<arrOri.length; i++) {
			act += arrOri[i].length() + 1;  // +1 por el espacio
			if(act>limite) {  // sobrepasa limite y hay linea siguiente?
				if(iret<=2) {
					iret++;
					arrRet[iret] += arrOri[i] + " ";
					act = arrOri[i].length() + 1;
				}
			}else {
				arrRet[iret] += arrOri[i] + " ";
			}
		}
		return arrRet;
	}
	
	/**
	 * Recorta el nombre para que no se salga de la cajita
	 */
	public static String recorta(String nombre) {
		int longitud = 17;
		switch (GlobalBean.getDim().getDensidad()) {
		case Dimension.LDPI:
			longitud = 19;
			break;
		case Dimension.MDPI:
			longitud = 19;
			break;
		case Dimension.HDPI:
			longitud = 19;
			break;
		case Dimension.XHDPI:
			longitud = 25;
			break;
		}
				
		// "..." is added even when the name is exactly longitud long, and is left off only if the
		// last kept character is a space.
		if(nombre.length()>=longitud) {
			if(nombre.charAt(longitud-1)==' ') {
				return nombre.substring(0, longitud);
			} else {
				return nombre.substring(0, longitud) + "...";
			}
		} else {
			return nombre;
		}
	}
}
