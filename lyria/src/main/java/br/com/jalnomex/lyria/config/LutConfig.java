/*
 * Builds the static lutList from four class-path text resources, parsing each into a 256×3 integer
 * table. A table that fails to parse is logged and left out. main loads the tables and prints the
 * list.
 */
package br.com.jalnomex.lyria.config;

import br.com.jalnomex.utils.ColorLut;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LutConfig{
    /**
     * Replaced with a new list on each loadLutFilters call.
     */
    public static List<ColorLut> lutList;
    
    public LutConfig() {
    }
    
    public static void loadLutFilters(){
        lutList = new ArrayList<>();
        String lutpath[] = {"/lut/HOT_IRON",
                            "/lut/HOT_METAL_BLUE",
                            "/lut/PET",
                            "/lut/PET_20_STEP"};
        
        for (String path : lutpath) {
            try{
                int[][] lut = parser(LutConfig.class.getResourceAsStream(path));
                // The name keeps the leading slash, so "/lut/PET" is stored as "/PET".
                lutList.add(new ColorLut(path.substring(path.lastIndexOf("/")), lut));
            }catch(ParseException ex){
                Logger.getLogger(LutConfig.class.getName()).log(Level.SEVERE, null, ex);
            }catch(FileNotFoundException ex){
                Logger.getLogger(LutConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    private static int[][] parser(InputStream file) throws ParseException, FileNotFoundException{
        // Values fill the table row by row: token i goes to row i/3, column i%3, so i=7 lands at
        // row 2, column 1. Fewer than 768 values leave the rest at 0. A 769th value goes past the
        // last row and is reported as a ParseException at offset 768.
        int [][] lut = new int[256][3];
        Scanner sc = new Scanner(file).useDelimiter("\\s+");
        
        int i = 0;
        try{
            while(sc.hasNext()){
                lut[i/lut[0].length][i%lut[0].length] = sc.nextInt();
                i++;
            }
        }catch(ArrayIndexOutOfBoundsException e){
            throw new ParseException("ex", i);
        }
        
        sc.close();
        return lut;
    }
    
    public static void main(String args[]) throws FileNotFoundException {
        loadLutFilters();
        System.out.println(LutConfig.lutList);
    }
    
}
