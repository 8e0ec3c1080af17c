/*
 * Reads gene symbols from a tab-separated annotation file picked in Swing dialogs, queries the
 * BioMart martview URL for each symbol for human or mouse, and writes chosen identifier columns to
 * up to four text files. main drives the whole run: the organism choice sets the species prefix,
 * symbol source and Affymetrix attribute passed to displayBioMartResults, and each returned row
 * list goes through reduceUselessShit before writing. Writing indexes outputs by the same column
 * index as the flag array hgncEnsemblSwissAffyChoices, so a column flagged true must have its
 * writer opened. The instance fields are used only by the file-reading constructor.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Browser {

        /**
         * Scratch state for the file-reading constructor; after it returns, id and geneName hold
         * only the pair parsed from the last line, since every line overwrites them.
         */
        String line;
	int index;
	String id;
	String geneName;

	/**
	  * Construct empty
	  */
	 public Browser() {

	 }

  	/**
	  * Construct by reading a file of quoted id / gene name pairs
	  * @param fileName path of the file
	  */
	 public Browser(String fileName) {
	        try {
	            // use buffering, reading line by line
	            BufferedReader input = new BufferedReader(new FileReader(fileName));
		    try {
			      while ((line = input.readLine()) != null) {
				   // Assumes a quote at position 0: e.g. for "A1"  "B2" the first closing quote is
				   // at 3, so id is "A1"; the next quote is at 6, so geneName runs from 7 to the
				   // quote at 9 and is "B2". A line with too few quotes makes indexOf return -1
				   // and substring throw, which the IOException handler does not catch.
				   index = line.indexOf("\"", 1);
				   id = line.substring(1, index);
				   index = line.indexOf("\"", index+1);
				   geneName = line.substring(index+1, line.indexOf("\"", index+1));                
			      }
		    } finally {
		        // Closing in finally releases the file even when a parse error ends the loop.
		        input.close();
		    }
		} catch (IOException ex){
		    ex.printStackTrace();
		}
	   }

        /**
	    * Download results of search from BioMart 
	    *
	    * @param geneName name of gene
	    * @return list of result rows, each a four-element String array
	    */
	     public List<String[]> displayBioMartResults(String geneName, String latinName, String sym, String affy) {
		   
		    String[] martResults = new String[4];
		    List<String[]> linkedMartResults = new LinkedList<String[]>();

		    // Attributes are joined by '|': Ensembl gene id, symbol-source id, symbol,
		    // UniProt/SwissProt and the Affymetrix column, filtered on the symbol. For human, sym
		    // "hgnc" gives e.g. hsapiens_gene_ensembl.default.feature_page.hgnc_symbol.
		    String query = "http://www.biomart.org/biomart/martview?VIRTUALSCHEMANAME=default&ATTRIBUTES="
                                + latinName + "_gene_ensembl.default.feature_page.ensembl_gene_id|"
                                + latinName + "_gene_ensembl.default.feature_page." + sym + "_id|"
                                + latinName + "_gene_ensembl.default.feature_page." + sym + "_symbol|"
                                + latinName + "_gene_ensembl.default.feature_page.uniprot_swissprot|"
                                + latinName + "_gene_ensembl.default.feature_page." + affy + "&"
                                + "FILTERS=" + latinName + "_gene_ensembl.default.filters." + sym
                                + "_symbol.\"" + geneName;
		    
		    try {
			// access BioMart
			URL bioMart = new URL(query);
			URLConnection connection = bioMart.openConnection();

			// read connection link
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

			String inputLine;
			while ((inputLine = in.readLine()) != null) {
			      // The first line containing mart_tr1 marks the result table: six lines are
			      // skipped, then lines are read until one equals exactly </table>. Each further
			      // mart_tr1 line begins a row whose next five lines hold one cell each.
			      if(inputLine.indexOf("mart_tr1") != -1) {
				  for(int i=0; i<6; i++) in.readLine();  
				  while(true) {
				    inputLine = in.readLine();
				    // If the stream ends before </table>, readLine returns null and equals throws;
				    // the handler below catches it and the rows collected so far are still
				    // returned.
				    if(inputLine.equals("</table>")) break;
				    if(inputLine.indexOf("mart_tr1") != -1) {
					 String[] bioMartValue = new String[5];
					 // Only the literals "hsapiens" and "mmusculus" are matched, by reference;
					 // main assigns latinName from those same literals. Any other value leaves
					 // every cell of the row null.
					 if(latinName == "hsapiens") {
							      inputLine = in.readLine();
							      // Link cells take the text between the 4-character marker nk">
							      // and </a>; e.g. ...link">X1</a> yields X1. The cell in slot 3
							      // is plain text between d"> and </td>.
							      bioMartValue[1] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[3] = inputLine.substring(inputLine.indexOf("d\">") + 3, inputLine.indexOf("</td>"));
							      inputLine = in.readLine();
							      bioMartValue[4] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[0] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[2] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
						    
					 }
					// Cells arrive in a different order for mouse, so slots are filled 1,0,2,3,4
					// here instead of 1,3,4,0,2, giving both species the same slot meaning.
					if(latinName == "mmusculus") {
							      inputLine = in.readLine();
							      bioMartValue[1] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[0] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[2] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
							      inputLine = in.readLine();
							      bioMartValue[3] = inputLine.substring(inputLine.indexOf("d\">") + 3, inputLine.indexOf("</td>"));
							      inputLine = in.readLine();
							      bioMartValue[4] = inputLine.substring(inputLine.indexOf("nk\">") + 4, inputLine.indexOf("</a>"));
					 }
					    
					     // A fresh array for each row keeps the list entries independent; only
					     // slots 0 to 3 are copied, so bioMartValue[4] never reaches the caller.
					     martResults = new String[4];
					     martResults[0] = bioMartValue[0];
					     martResults[1] = bioMartValue[1];
					     martResults[2] = bioMartValue[2];
					     martResults[3] = bioMartValue[3];
                                            linkedMartResults.add(martResults);
				    }
				 }
			      }  
			}
			}

                  } catch (Exception ex){
		     ex.printStackTrace();

                 }
             // Never null: on any exception the list holds whatever rows were added before it,
             // possibly none.
             return  linkedMartResults;
	   }
	     
	   /**
	    * Rows are equal only with equal length and pairwise equals on every element; a null
	    * element in rowA throws NullPointerException.
	    */
	   public static boolean compareRowArrays(String [] rowA, String[] rowB) {
		if( rowA.length != rowB.length ) return false;
		for( int i=0; i<rowA.length; i++ ) {
		   if( !rowA[i].equals(rowB[i]) ) return false;
		}
		return true;
	   }
   
	   /**
	    * Keeps the first occurrence of each distinct row in input order, comparing each row
	    * against all rows already kept; e.g. [A,B,A,C] becomes [A,B,C]. Lists shorter than two are
	    * returned as the same object.
	    */
	   public static List<String[]> reduceUselessShit(List<String[]> p) {
                      if(p.size() < 2) return p;
                      List<String[]> result = new LinkedList<String[]>();
                      String[] tmp = null;
		      boolean res = false;
                      result.add(p.get(0));
                      for(int i=1; i<p.size(); i++) {
                            tmp = p.get(i);
			    res = false;
			    for(String[] tmpOk : result) {
                                  if(compareRowArrays(tmp, tmpOk)) {
				       res = true;
                                       break;
				  }
                            }
                            if(!res) result.add(tmp);

                      }
                      return result;
	   }

	   public static void main(String [] args) throws IOException{

	      System.out.println("Witaj w programie GeneBrowser!\n");
	      
	      Object[] poss = { "Homo sapiens (Human)", "Mus musculus (Mouse)"};
	      String initSelection = "Homo sapiens (Human)";
	      Object selection = JOptionPane.showInputDialog(null,
				       "Wybierz nazwę organizmu",
				      "Nazwa organizmu",
				       JOptionPane.QUESTION_MESSAGE,
				       null,
				       poss,
				       initSelection);
	      System.out.println(selection);
              
	      // A cancelled or closed dialog returns null and ends the program.
	      if( selection == null ) {
                       JOptionPane.showMessageDialog(null, "Zakończenie programu!", "Error", JOptionPane.ERROR_MESSAGE);
		       System.exit(0);
	      }

	      String sym = "";
	      String affy = "";
	      String latinName = "";

	      // If the selection matched neither branch, sym, latinName and affy all stay empty.
	      if(selection == "Homo sapiens (Human)") { System.out.println("Czlowiek"); sym = "hgnc"; latinName = "hsapiens"; affy = "affy_hg_u133_plus_2"; }
	      if(selection == "Mus musculus (Mouse)") { System.out.println("Mysz"); sym = "mgi"; latinName = "mmusculus"; affy = "affy_mogene_1_0_st_v1"; }

	      // Get input file
	      JOptionPane.showMessageDialog(null, "Za chwilę pojawi się okno wyboru pliku. \n Wybierz plik anotacji GO.");
	      JFileChooser wybor = new JFileChooser();
	      wybor.setCurrentDirectory(new File("."));
              int wynik = wybor.showOpenDialog(null);

	      if (wynik == JFileChooser.CANCEL_OPTION) {
                  JOptionPane.showMessageDialog(null, "Zakończenie programu!", "Error", JOptionPane.ERROR_MESSAGE);
                  System.exit(0);
	      }
        
	      String name = wybor.getSelectedFile().getPath();
	      FileReader fil = new FileReader(name);
	      BufferedReader buff = new BufferedReader(fil);
	      Set<String> inFile = new TreeSet<String>();
	      String before = "";
	      String one;

	      while ((one = buff.readLine())!=null) {
                        // Only lines starting with 'U' are taken; a taken line with fewer than
                        // three tab fields throws and ends main.
                        if(one.isEmpty() || one.charAt(0) != 'U') continue;
			String[] parts = one.trim().split("\t");
                        // before only skips consecutive repeats; the TreeSet also removes the rest
                        // and orders symbols alphabetically, which sets the processing order
                        // below.
                        if(!parts[2].equals(before)) {
                            inFile.add(parts[2]);  // trzecia kolumna to symbol genu
                            before = parts[2]; // eliminuje duplikaty
			}
	      }
	      fil.close();
      
	      int geneCounter = inFile.size();
	      boolean ok = false;

	      System.out.println("Znaleziono :" + geneCounter + " genów.");

	      String how = JOptionPane.showInputDialog(null,
				"Ile pierwszych genów z pliku chcesz przetestować?\n"
				+" Jeżeli wpiszesz 0 ozncza to, \n"
                                +"że wybierasz wszystkie dane z pliku.\n"
				+"Maksymalnie możesz wybrać 20000 genów.",
				"Liczba testowanych genów"
				);
	      if( how == null ) {
                  JOptionPane.showMessageDialog(null, "Zakończenie programu!", "Error", JOptionPane.ERROR_MESSAGE);
		  System.exit(0);
              } else if(how.length() < 1) {
                  JOptionPane.showMessageDialog(null, "Zakończenie programu!", "Error", JOptionPane.ERROR_MESSAGE);
		  System.exit(0);
	      }
        
	      // A non-numeric entry throws NumberFormatException and ends main.
	      int i = Integer.parseInt(how);
	      int z = 0;
         
              // A value outside 0..20000 leaves z at 0, so the loop breaks before the first gene.
              // E.g. 5 gives z 5 and the first five symbols in sorted order; a count above the set
              // size processes every symbol.
              if (i >= 1 & i <= 20000) z = i;
              if (i==0) z = inFile.size();
              geneCounter = z;       
              
	      // Get output file
	      JOptionPane.showMessageDialog(null, "Za chwilę pojawi się okno wyboru pliku,\n do którego należy zapisać otrzymane informacje.\n Podaj nazwę tego pliku oraz określ ścieżkę dostępu do niego.");
	      String fileName = "";
	      JFileChooser wybor2 = new JFileChooser();
	      wybor2.setCurrentDirectory(new File("."));
              int wynik2 = wybor2.showSaveDialog(null);
	      if(wynik2 == JFileChooser.CANCEL_OPTION) {
                  JOptionPane.showMessageDialog(null, "Zakończenie programu!", "Error", JOptionPane.ERROR_MESSAGE);
                  System.exit(0);
              }
	      fileName = wybor2.getSelectedFile().getPath();


	      int hgncEnsemblSwissAffyChoice = 0;
	      how = JOptionPane.showInputDialog(null,
				"Które z otrzymanych danych w wyniku wyszukiwania\n"
				+"zapisać do pliku?\n"
				+"0 - Wszystko\n"
				+"1 - ENSEMBL ID\n"
				+"2 - ID GENU\n"
				+"3 - UniProt/SwissProt ID\n"
				+"4 - Symbol Affymetrix",
				"0"
				);
              try {

				// A cancelled dialog passes null, and parseInt throws for it as for any
				// non-numeric text, so both fall back to 0, meaning all columns.
				hgncEnsemblSwissAffyChoice = Integer.parseInt(how);

	      } catch( Exception ex) {
                   hgncEnsemblSwissAffyChoice = 0;
	      }
              // Create files and writers
	      File[] files = new File[4];
	      Writer[] outputs = new Writer[4];

	      String[] oNames = new String[] {"_EnsemblID", "_GeneID", "_UniProtSwissProtID", "_SymbolAffymetrixa"};
              String[] preNames = new String[] {"", "", "", ""};
	      int w = -1;

	      boolean[] hgncEnsemblSwissAffyChoices = new boolean[4];

	      // Each file is named fileName + suffix + ".txt"; e.g. "out" with choice 2 gives
	      // out_GeneID.txt. Any other number opens no writer and sets no flag, so nothing is
	      // written.
	      switch(hgncEnsemblSwissAffyChoice) {
		        case 0:
				hgncEnsemblSwissAffyChoices[0] = true;
				hgncEnsemblSwissAffyChoices[1] = true;
				hgncEnsemblSwissAffyChoices[2] = true;
				hgncEnsemblSwissAffyChoices[3] = true;
				if (fileName != null) {
					for (int j=0; j<4; j++) {
						     files[j] = new File(fileName + oNames[j] + ".txt");
						     outputs[j] = new BufferedWriter(new FileWriter(files[j]));
				        }
                                }
				// w records which writers were opened, so the closing block at the end closes the
				// same ones. 0 means all four; a choice outside 0..4 opens none and leaves it -1.
				w = 0;
			        break;
			case 1:
				hgncEnsemblSwissAffyChoices[0] = true;
				files[0] = new File(fileName + oNames[0] + ".txt");
				outputs[0] = new BufferedWriter(new FileWriter(files[0]));
				w = 1;
			        break;
			case 2:
				hgncEnsemblSwissAffyChoices[1] = true;
				files[1] = new File(fileName + oNames[1] + ".txt");
				outputs[1] = new BufferedWriter(new FileWriter(files[1]));
				w = 2;
			        break;
			case 3:
				hgncEnsemblSwissAffyChoices[2] = true;
				files[2] = new File(fileName + oNames[2] + ".txt");
				outputs[2] = new BufferedWriter(new FileWriter(files[2]));
				w = 3;
			        break;
			case 4:
				hgncEnsemblSwissAffyChoices[3] = true;
				files[3] = new File(fileName + oNames[3] + ".txt");
				outputs[3] = new BufferedWriter(new FileWriter(files[3]));
				w = 4;
			        break;
			default:
			      break;
	       }

	      Browser b = new Browser();
 
	      for( String wyraz : inFile ){

		     ok = false;
		     // Post-decrement: with geneCounter 5, genes are processed while it reads 5 down to 1,
		     // and the check on the sixth symbol sees 0 and stops.
		     if(geneCounter-- == 0) break;
        
		     // The same gene is retried until its pass completes without a RuntimeException. A
		     // failed write (IOException) leaves main.
		     while( !ok ) {

                          try {
                                System.out.println("\nUnikalny symbol genu: " + wyraz + "\nProsze czekac . . . ");

                                List<String[]> tmp = b.displayBioMartResults(wyraz, latinName, sym, affy);
				tmp = reduceUselessShit(tmp);
				if(fileName != null) {
					for(String[] str : tmp) { 
					        String empty = "";
						for(int k=0; k < str.length; k++) {
							// A cell is written only when its column is selected, it is non-empty
							// and it differs from the last value written to that column. preNames
							// persists across genes, so only consecutive repeats are dropped; e.g.
							// rows (E1,G1) and (E1,G2) write E1 once and both G1 and G2, each as
							// value, tab, symbol.
							if( (hgncEnsemblSwissAffyChoices[k]) && ((!str[k].equals(empty)) & (!str[k].equals(preNames[k]))) ) {
                                                         preNames[k] = str[k];
							 outputs[k].write(str[k] + "\t" + wyraz + "\n");
						        }
						}
				    }
				}
                                
				ok = true;
			  }
			  catch (RuntimeException e) {
			        // retry the same gene
			  }
		    }
	     }

	     // w mirrors the case taken in the switch, so exactly the writers that were opened are
	     // closed, flushing their buffers to disk.
	     if(fileName != null) {
		    if(w == 0) {
		       for(int l=0; l<4;l++) outputs[l].close();
		    }
		    if(w == 1) outputs[0].close();
		    if(w == 2) outputs[1].close();
		    if(w == 3) outputs[2].close();
		    if(w == 4) outputs[3].close();
	     }
      
	     System.out.println("\nKoniec\n");
	     JOptionPane.showMessageDialog (null, "Zakończenie działania programu.", "Koniec", JOptionPane.PLAIN_MESSAGE);
	 }
}
