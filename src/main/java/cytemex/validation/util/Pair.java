/*
 * Holds two values as one key: equal only when both components are equal, with hashCode adding the
 * two component hashes so equal pairs hash equally.
 */
package cytemex.validation.util;

public class Pair <X,Y>{
	
	private X objX_;
	private Y objY_;
	
	public Pair (X objX,Y objY){
		objX_=objX;
		objY_=objY;
	}
	
	
	public boolean equals(Object obj){
		if (obj==null) return false;
		if(!(obj instanceof Pair))return false;
		Pair pair=(Pair)obj;
		if (objX_.equals(pair.objX_)&&objY_.equals(pair.objY_)){
			return true;
		}else {return false;}
	}


	public Y getY(){
		return objY_;
	}
	
	public X getX(){
		return objX_;
	}
	
	public int hashCode(){
		return(objX_.hashCode()+objY_.hashCode());
	}
	
	public String toString(){
		return "["+objX_.toString()+", "+objY_.toString()+"]";
	}
}
