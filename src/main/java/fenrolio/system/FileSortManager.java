package fenrolio.system;

import java.io.File;

public class FileSortManager{

	/**
	 * Orders files by descending priority: a head that sorts first alphabetically comes first, then
	 * the lower numeric tail. Text after the last dot is dropped first.
	 */
	public File[] getSortedFile(File[] files){
		String[] filenames=new String[files.length];
		String[] heads=new String[files.length];
		long[] tails=new long[files.length];
		long[] priorities=new long[files.length];
		File[] sortedfiles=new File[files.length];
		boolean[] findflags=new boolean[files.length];
		
		long highertail=0;
		for(int i=0;i<files.length;i++){
			filenames[i]=files[i].getName();
			String[] nexts=filenames[i].split("\\.");
			if(nexts!=null&&nexts.length>0){
				filenames[i]=nexts[0];
				// "a.b.c" keeps "a.b". A two-part name keeps only its first segment.
				if(nexts.length>=3){
					filenames[i]="";
					for(int j=0;j<nexts.length-2;j++){
						filenames[i]+=nexts[j]+".";
					}
					filenames[i]+=nexts[nexts.length-2];
				}
			}
			heads[i]=getHead(filenames[i]);
			tails[i]=getTail(filenames[i]);
			if(tails[i]>highertail)highertail=tails[i];
			priorities[i]=0;
			findflags[i]=false;
		}

		// One step per head must outweigh the tail count, which stays below the number of files;
		// with no numeric tails a step of 0 would leave every file tied. Large tails can overflow.
		if(highertail<files.length)highertail=files.length;
		for(int i=0;i<priorities.length;i++){
			// The base of highertail*10 plus one highertail per greater head lets a head
			// difference outweigh tail ordering.
			priorities[i]=highertail*10;
		}
	
		for(int i=0;i<priorities.length;i++){
			for(int j=0;j<priorities.length;j++){
				if(heads[i].compareTo(heads[j])<0)priorities[i]+=highertail;
			}
		}
		for(int i=0;i<priorities.length;i++){
			for(int j=0;j<priorities.length;j++){
				if(heads[i].equals(heads[j]) && tails[i]<tails[j])priorities[i]++;
			}
		}

		long max=0;
		int n=0;
		for(int i=0;i<priorities.length;i++){
			max=0;n=0;
			for(int j=0;j<priorities.length;j++){
				// ">=" with max starting at 0 picks the last unused index among ties, so ties come
				// out in reverse input order.
				if(priorities[j]>=max && findflags[j]==false){
					max=priorities[j];
					n=j;
				}
			}
			sortedfiles[i]=files[n];
			findflags[n]=true;
		}
		return sortedfiles;
	}
	
	/**
	 * Strips trailing digits: "img12" gives "img". Names of length 0 or 1 are returned unchanged,
	 * so "5" stays "5".
	 */
	public String getHead(String name){
		String head=name;
		int n=name.length();
		int m=n-1;
		String letter="";
		if(n>1){
			for(int i=n-1;i>=0;i--){
				letter=""+name.charAt(i);
				try{
					Integer.parseInt(letter);
				}catch(NumberFormatException e){
					m=i;
					break;
				}
				
			}
			head=name.substring(0,m+1);
		}
		return head;
	}
	/**
	 * Returns the trailing digits as a number: "img12" gives 12. It returns 0 when there are none,
	 * when the name is 1 character or shorter, or when the number overflows a long.
	 */
	public long getTail(String name){
		long number=0;
		String tail="";
		int n=name.length();
		int m=n-1;
		String letter="";
		if(n>1){
			for(int i=n-1;i>=0;i--){
				letter=""+name.charAt(i);
				try{
					Integer.parseInt(letter);
				}catch(NumberFormatException e){
					m=i;
					break;
				}
			}
			if(m+1<n){
				tail=name.substring(m+1,n);
				try{
					number=Long.parseLong(tail);
				}catch(NumberFormatException e){}
			}
		}
		return number;
	}
	
}
