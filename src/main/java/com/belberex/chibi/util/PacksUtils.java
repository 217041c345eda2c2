/*
 * Static helpers that find and read a character pack's files, kept in a folder named
 * "v<libraryId>_<name>" either in the app's bundled assets or under AppSettings.dataRoot. getImage
 * tries dataRoot as a plain file, then dataRoot as an encrypted file, then assets; the other
 * lookups try assets first and fall back to dataRoot. encryptPack turns a folder's PNGs into
 * encrypted files with no extension, and checkExists and getImage find those by cutting the last
 * four characters off the path. The parsers turn store JSON into ChibiCharacter groups and pack
 * XML into ChibiLayer lists and language maps; they swallow I/O and parse errors and return empty
 * results.
 */
package com.belberex.chibi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belberex.chibi.AppSettings;
import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.model.ChibiLayer;
import com.belberex.chibi.model.ChibiLayerOption;
import com.zenrodor.MyLog;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class PacksUtils {
	
        
    /**
     * Encrypts each file directly in dataRoot/dirName whose name contains ".png" into a sibling
     * file without its last four characters, then deletes the original. Subfolders are skipped,
     * and a missing folder does nothing. Any exception ends the loop and leaves the remaining
     * files untouched.
     */
    public static void encryptPack(String dirName, PackUtilsListener listener){
        //CRIPTAR 
		File data = new File(AppSettings.dataRoot, dirName);
		MyLog.d("CHIBIMACHINE", "ENCRYPT DIR:" + data.getAbsolutePath() + "/");
		if(data.exists()){
			try {
				File files[] = data.listFiles();
				FileInputStream fis;
				// Counts only the files that were encrypted, not every entry listed.
				int cont = 0;
				for(File f : files){
					if(f.isDirectory() == false && f.getName().contains(".png")){
						MyLog.d("CHIBIMACHINE", "ENCRYPT FILE: " + f.getName());
						fis = new FileInputStream(f);
						//Nome sem a extensão
						String nome = f.getName();
						// Drops the last four characters, so "hair_1.png" becomes "hair_1".
						// checkExists and getImage rebuild the same extensionless name.
						nome = nome.substring(0, nome.length() - 4);
						FileOutputStream fos = new FileOutputStream(new File(data, nome));
						MiscUtils.encrypt(fis, fos);
						f.delete();
						if(listener != null){
							++cont;
							// Progress is scaled to 0..50 against all entries, skipped ones
							// included. With 3 PNGs done out of 4 entries it reports 3*50/4 = 37,
							// and it reaches 50 only if every entry is a PNG.
							listener.encryptPackProgress(cont * 50 / files.length);
						}
						fos.close();
						fis.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
                
	}
    
	
    /**
     * Deletes only the dataRoot copy of the pack's en.xml. A copy bundled in assets is not
     * touched, and File.delete just returns false when the file is missing.
     */
    public static void resetChibi(int library, String chibiName){
        File data = new File(AppSettings.dataRoot, "v" + library + "_" + chibiName + "/" + "en.xml");
        data.delete();
    }
        
    
    //Validar se um ficheiro existe nos assets ou na pasta de dados
	public static boolean checkFileExists(int libraryId, String chibiName, String path) {
		boolean check = false;
		try {
			// Opening and closing the asset at once only probes whether it exists; an IOException
			// means it is absent.
			AppSettings.context.getAssets().open("v" + libraryId + "_" + chibiName + "/" + path).close();
			check = true;
		} catch (IOException e) {
			//NADA
		}
		if (check == false) {
			// The dataRoot fallback keeps the path unchanged, so it matches data files that kept
			// their extension, not the extensionless encrypted copies.
			if (new File(AppSettings.dataRoot, 
					"v" + libraryId + "_" + chibiName + "/" + path).exists())
				return true;
			else
				return false;
		} else 
			return check;
	}
        
        
        
	//TYPE 1 - preview.png, outros - inapp.png
	public static Bitmap getStoreListPic(int libraryId, String charName, int type) {
		String filename;
		// type 1 selects preview.png, and any other value selects inapp.png.
		if (type == 1)
			filename = "preview.png";
		else 
			filename = "inapp.png";
		Bitmap bit = null;
		try {
			MyLog.d("CHIBIMACHINE", "OPEN FILE: " + "v" +libraryId+"_" +charName + "/" + filename);
			InputStream input = AppSettings.context.getAssets().open("v" +libraryId + "_" + charName + "/" + filename);
			// decodeStream gives null for data it cannot decode, which also sends control to the
			// dataRoot fallback.
			bit = BitmapFactory.decodeStream(input);
			input.close();
		} catch (IOException e) {
		}
		if (bit == null) {
			File file = new File(AppSettings.dataRoot, 
					"v" +libraryId+"_" +charName + "/" + filename);
			MyLog.d("CHIBIMACHINE", "OPEN FILE: " + file.getAbsolutePath());
			if (file.exists()) {
				bit = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} 
		// Null when neither location holds a decodable image.
		return bit;
	}
        
        
    //Na versão encriptada os ficheiros não têm extensão
	public static boolean checkExists(int libraryId, String charName, String path) {
		boolean exist = false;
		//Versão não encriptada
		try {
            InputStream input = AppSettings.context.getAssets().open(
                "v" +libraryId+"_" +charName + "/" + path);
            input.close();
            exist = true;
		} catch (IOException e) {
            //Não faz nada    
		} 
		//Versão encriptada
		if (exist == false) {
            // Precondition: path has at least four characters, or substring throws. "hair/1.png"
            // is looked up in dataRoot as "hair/1", the extensionless form encryptPack writes.
            path = path.substring(0, path.length() -4);
            File file = new File(AppSettings.dataRoot, 
                            "v" +libraryId+"_" +charName + "/" + path);
            if (file.exists()) {
            	exist = true;
            }
		}
		return exist;
	}

        
	/**
	 * Tries the plain dataRoot file, then the extensionless encrypted copy decrypted by MiscUtils,
	 * and only then assets. A null decode from dataRoot also falls through to assets. Returns null
	 * if all three fail, and path needs at least four characters.
	 */
	public static Bitmap getImage(int libraryId, String charName, String path) {

		// "eyes/2.png" gives path1 "eyes/2", the encrypted file's name.
		String path1 = path.substring(0, path.length() - 4);

		File fileE = new File(
				AppSettings.dataRoot,
				"v" + libraryId + "_" + charName + "/"
						+ path1);
		File file = new File(
				AppSettings.dataRoot,
				"v" + libraryId + "_" + charName + "/"
						+ path);
		
		MyLog.d("CHIBIMACHINE", "OPEN FILE: " + file.getAbsolutePath());
		MyLog.d("CHIBIMACHINE", "OPEN FILE: " + fileE.getAbsolutePath());
		Bitmap bit = null;

		if (file.exists()) {
			bit = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else if (fileE.exists()) {
			bit = MiscUtils.decryptBitmap(fileE);
		}

		if (bit == null) {
			try {
				MyLog.d("CHIBIMACHINE", "OPEN FILE: "+ "v" + libraryId + "_" + charName + "/" + path);
				InputStream input = AppSettings.context.getAssets()
						.open("v" + libraryId + "_"
								+ charName + "/" + path);
				bit = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
			}

		}

		return bit;
	}
        
        
        
	public static String getCharacterPositionJSON(int idLibrary, String nomePersonagem, String positionFile) {
		String jsonStr = "";

		InputStream input = null;
		try {
			input = AppSettings.context.getAssets().open("v" + idLibrary + "_" 
					+ nomePersonagem + "/" + positionFile);
		} catch (IOException e) {

		}
		// A failed asset open leaves input null, which selects the dataRoot file.
		if (input == null) {
			File file = new File(AppSettings.dataRoot,
					"v" + idLibrary + "_"
							+ nomePersonagem + "/" + positionFile);
			try {
				input = new FileInputStream(file);
			} catch (IOException e) {
			}
		}
		if (input != null) {
			try {
				// IOUtils.toString(InputStream) decodes with the platform default charset. A read
				// error leaves the empty string, which is also the result when neither file
				// exists.
				jsonStr = IOUtils.toString(input);
			} catch (IOException e) {
			}
			IOUtils.closeQuietly(input);

		}

		return jsonStr;

	}
	
        
        
   
    //Devolve, por grupo, os chibis dos grupos que ainda não existem na base de dados
	public static HashMap<String, ArrayList<ChibiCharacter>> parseNewCharacters(String json) {
		
		HashMap<String, ArrayList<ChibiCharacter>> map = new HashMap<String, ArrayList<ChibiCharacter>>(); 
		
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Expects a JSON array of group objects, each with group, version, order and a chibis
			// array whose items carry order, name, zip and zippreview.
			JsonNode root = mapper.readTree(json);
			for (int i = 0; i < root.size(); ++i) {
				JsonNode n = root.get(i);
				
					// findValue also searches nested nodes and returns null when the key is absent
					// everywhere. The NullPointerException that follows is not caught, because
					// only IOException is handled.
					boolean isPurchase = AppSettings.db.existsChibiGroup(n.findValue("group").asText());
					if (isPurchase) {
						continue;
					}
				
				//PRODUTOS
				ArrayList<ChibiCharacter> arr = new ArrayList<ChibiCharacter>();
				JsonNode chibis  = n.get("chibis");
				for (int j = 0; j < chibis.size(); ++j) {
					JsonNode chibi = chibis.get(j);
					ChibiCharacter c = new ChibiCharacter();

					c.groupName = n.findValue("group").asText();
					c.version = n.findValue("version").asInt();
					
					//Manter a ordem
					c.storeOrder = n.findValue("order").asInt();
					c.order = chibi.findValue("order").asInt();
					c.name = chibi.findValue("name").asText();
					
					c.zip = chibi.findValue("zip").asText();
					c.preview = chibi.findValue("zippreview").asText();
					arr.add(c);
				}
				// Keyed by group name. A group repeated later in the array replaces the earlier
				// list, and a group with an empty chibis array maps to an empty list.
				map.put(n.findValue("group").asText(), arr);
			}
		} catch (IOException e) {
			// readTree is the only source of IOException, so malformed JSON always yields an empty
			// map.
			map = new HashMap<String, ArrayList<ChibiCharacter>>();

			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Reads the layer XML from assets, or else from dataRoot, and builds one ChibiLayer per child
	 * of the root in document order. Returns an empty list when the file is in neither place or
	 * cannot be parsed.
	 */
	public static ArrayList<ChibiLayer> getCharacterLayers(int libraryId, String characterName, String characterLayersXML) {
		InputStream input = null;
		ArrayList<ChibiLayer> array = new ArrayList<ChibiLayer>();
		
		InputStream file = null;
		try {
			file = AppSettings.context.getAssets().open("v" + libraryId + "_" + characterName + "/" + characterLayersXML);
		} catch (IOException e) {
		}
		if (file == null) {
			File cotRes = new File(AppSettings.dataRoot, 
					"v" + libraryId + "_" + characterName + "/" + characterLayersXML);
			try {
				input = new FileInputStream(cotRes);
			} catch (IOException e) {
			}
		} else 
			input = file;
		if (input != null) { // Caso exista o ficheiro
			SAXBuilder builder = new SAXBuilder();
			// Turns off resolution of external general and parameter entities declared in the
			// document.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			try {
				// The whole stream is read into a string before parsing. JDOM or I/O errors are
				// thrown here, before any layer is added, so they leave the list empty.
				Document document = builder.build(new StringReader(IOUtils.toString(input)));

				Element rootNode = document.getRootElement();
				List<Element> list = rootNode.getChildren();
				//LAYERS
				for (Element element : list) {
					MyLog.d("CHIBIMACHINE", element.getName());
					
					ChibiLayer layer = new ChibiLayer();
					layer.name = element.getName();
					// lang is required: if it is missing, getAttribute returns null and the
					// NullPointerException is not caught in this method.
					layer.label = element.getAttribute("lang").getValue();
					if (element.getAttribute("type") != null)
						layer.type = element.getAttribute("type").getValue();
					if (element.getAttribute("default") != null)
						layer.defaultValue = Integer.parseInt(element.getAttribute("default").getValue());
					if (element.getAttribute("instance") != null)
						layer.instance = element.getAttribute("instance").getValue();
					if (element.getAttribute("extra") != null)
						layer.extra = element.getAttribute("extra").getValue();
					
					//OPTIONS
					layer.options = new ArrayList<ChibiLayerOption>();
					// Only children named frames, patterns or colour become options; other
					// children are ignored.
					List<Element> optionsList = element.getChildren();
					for (Element elementF : optionsList) {
						
						if (elementF.getName().equals("frames")) {
							ChibiLayerOption frames = new ChibiLayerOption();
							// frames requires a default attribute. A non-zero value overrides the
							// layer's default, so default="3" sets layer.defaultValue to 3, while
							// "0" keeps the layer's own value.
							frames.defaultOption = Integer.parseInt(elementF.getAttribute("default").getValue());
							if (frames.defaultOption != 0) {
								layer.defaultValue = frames.defaultOption;
							}
							frames.label = elementF.getAttribute("lang").getValue();
									
							frames.tnsrc = new ArrayList<String>();
							List<Element> fList = elementF.getChildren();
							for (Element eF : fList) {
								frames.tnsrc.add(eF.getAttribute("tnsrc").getValue());
							}
							frames.optionType = ChibiLayerOption.kOptionTypeFrame;
							layer.options.add(frames);
						} else if (elementF.getName().equals("patterns")) {
							ChibiLayerOption colour = new ChibiLayerOption();
							if (elementF.getAttribute("default") != null)
								colour.defaultOption = Integer.parseInt(elementF.getAttribute("default").getValue());
							colour.label = elementF.getAttribute("lang").getValue();
							
							colour.tnsrc = new ArrayList<String>();
							colour.src = new ArrayList<String>();
							List<Element> cList = elementF.getChildren();
							// tnsrc and src are filled from the same child, so index i in both
							// lists refers to the same pattern.
							for (Element c : cList) {
								colour.tnsrc.add(c.getAttribute("tnsrc").getValue());
								colour.src.add(c.getAttribute("src").getValue());
							}
							colour.optionType = ChibiLayerOption.kOptionTypePattern;
							layer.options.add(colour);
						} else if (elementF.getName().equals("colour")) { 
							ChibiLayerOption colour = new ChibiLayerOption();
							if (elementF.getAttribute("default") != null)
								colour.defaultOptionStr = elementF.getAttribute("default").getValue();
							colour.label = elementF.getAttribute("lang").getValue();
							
							colour.color = new ArrayList<String>();
							List<Element> cList = elementF.getChildren();
							for (Element c : cList) {
								// Each child's text content becomes one colour entry.
								colour.color.add(c.getValue());
							}
							colour.optionType = ChibiLayerOption.kOptionTypeColor;
							layer.options.add(colour);
						}
						
						
					}
					
					array.add(layer);
				}
			} catch (JDOMException e1) {
			} catch (IOException e1) {
			} finally {
				// Closes the stream whether or not parsing succeeded.
				IOUtils.closeQuietly(input);
			}

		}
		return array;

	}	
	
	
	/**
	 * Maps each root child's element name to its text content, reading from assets and falling
	 * back to dataRoot. A repeated name keeps the last value, and a parse or read error gives an
	 * empty map.
	 */
	public static HashMap<String, String> getLangStrings(int libraryId, String charName, String langXML) {
		InputStream input = null;

		HashMap<String, String> langs = new HashMap<String, String>();

		InputStream file = null;
		try {
			file = AppSettings.context.getAssets().open("v" + libraryId + "_" 
					+ charName + "/" + langXML);
		} catch (IOException e) {
		}
//		Caso não exista em asset procura-se na pasta de dados
		if (file == null) {
			File cotRes = new File(AppSettings.dataRoot,
					"v" + libraryId + "_" 
							+ charName + "/" + langXML);
			try {
				input = new FileInputStream(cotRes);
			} catch (IOException e) {
			}
		} else
			input = file;
		if (input != null) { // Caso exista o ficheiro
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			try {
				Document document = builder.build(new StringReader(IOUtils
						.toString(input)));

				Element rootNode = document.getRootElement();
				List<Element> list = rootNode.getChildren();
				for (Element element : list) {
					MyLog.d("CHIBIMACHINE", element.getName());

					langs.put(element.getName(), element.getValue());

				}

			} catch (JDOMException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		try {
			// input holds whichever stream was opened, asset or data file, so this one close
			// covers both cases.
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return langs;
	}


}
